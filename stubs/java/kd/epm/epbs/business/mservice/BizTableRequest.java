// Stand-in for the base-services query request on a physical table (by name and route).
package kd.epm.epbs.business.mservice;

public class BizTableRequest extends BizDataModelRequest {
    private String table;
    private String dbRoute;
    private String link;

    public BizTableRequest() {
    }

    public BizTableRequest(String table, String dbRoute, String link) {
        this.table = table;
        this.dbRoute = dbRoute;
        this.link = link;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDbRout() {
        return dbRoute;
    }

    public void setDbRout(String dbRoute) {
        this.dbRoute = dbRoute;
    }
}
