/*
 * Holds the import model settings of an integration scheme as a mutable bean: number, name,
 * importmode, otherdim, app, model and business model ids, forceclear, creator, creation date and
 * a list of loosely typed rows. DISchemeBO keeps one of these in its importModel field. Nothing
 * here validates the values or keeps them consistent with each other.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 方案的导入模型
 */
public class DIImportModelBO {
    private String number;
    private String name;
    private String importmode;
    private String otherdim;
    private String app;
    /**
     * model and busmodel are primitive longs, so an id that was never set reads as 0 rather than
     * null.
     */
    private long model;
    private long busmodel;
    /**
     * Defaults to false when not set.
     */
    private boolean forceclear;
    private long creator;
    private Date createdate;
    /**
     * Each row is an untyped map from key to value, so readers must cast values themselves. The
     * list starts empty, but the setter can replace it, including with null.
     */
    private List<Map<String, Object>> otherList = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImportmode() {
        return importmode;
    }

    public void setImportmode(String importmode) {
        this.importmode = importmode;
    }

    public String getOtherdim() {
        return otherdim;
    }

    public void setOtherdim(String otherdim) {
        this.otherdim = otherdim;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBusmodel() {
        return busmodel;
    }

    public void setBusmodel(long busmodel) {
        this.busmodel = busmodel;
    }

    public boolean isForceclear() {
        return forceclear;
    }

    public void setForceclear(boolean forceclear) {
        this.forceclear = forceclear;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public List<Map<String, Object>> getOtherList() {
        return otherList;
    }

    public void setOtherList(List<Map<String, Object>> otherList) {
        this.otherList = otherList;
    }
}
