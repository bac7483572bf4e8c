/*
 * Immutable route to one main model, holding its data model id, physical table and form number.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

/**
 * 主模型路由
 */
public class MainModelRouteBean implements IFormRouteBean, Serializable {

    /** 未配置路由 */
    public static final MainModelRouteBean EMPTYROUTE = new MainModelRouteBean(0L, null, null);

    /**
     * Zero for EMPTYROUTE, whose table and form number are also null.
     */
    private final long dataModelId;
    private final String table;
    private final String formNum;

    /**
     * No argument is checked, so a null table or form number is accepted.
     */
    public MainModelRouteBean(long dataModelId, String table, String formNum) {
        this.dataModelId = dataModelId;
        this.table = table;
        this.formNum = formNum;
    }

    @Override
    public String getFormNum() {
        return formNum;
    }

    @Override
    public long getDataModelId() {
        return dataModelId;
    }

    @Override
    public String getTable() {
        return table;
    }
}
