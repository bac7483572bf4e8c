/*
 * Holds the same data as MainModelRouteBean; its type alone marks a route whose route type is
 * "form" when a scene is loaded.
 */
package kd.epm.epdm.business.check.model.ddl;

/**
 * 动态表单路由：数据直接通过平台表单读写
 */
public class DynamicFormRouteBean extends MainModelRouteBean {

    public DynamicFormRouteBean(long dataModelId, String table, String formNum) {
        super(dataModelId, table, formNum);
    }
}
