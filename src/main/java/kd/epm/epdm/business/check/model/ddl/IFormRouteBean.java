/*
 * Lets callers read a model's route without knowing its concrete route class.
 */
package kd.epm.epdm.business.check.model.ddl;

/**
 * 场景下某一模型的路由：表单、物理表、数据模型
 */
public interface IFormRouteBean {

    String getFormNum();

    long getDataModelId();

    String getTable();
}
