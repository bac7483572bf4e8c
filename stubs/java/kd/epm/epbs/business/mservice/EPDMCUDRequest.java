// Stand-in for the base-services request that opens a create/update/delete on a data model's table.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;

public class EPDMCUDRequest implements Serializable {
    private String app;
    private String action;
    private String model;
    private String link;
    private String dbRoute;
    private String pkey;
    private List<EPDMFilter> filters;

    public void setApp(String app) {
        this.app = app;
    }

    /** C, U or D. */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getPkey() {
        return pkey;
    }

    public void setPkey(String pkey) {
        this.pkey = pkey;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }
}
