/*
 * Describes one organization structure plan: its id and number, the member mapping it uses, and
 * the target model with that model's type and base type. All values are fixed at construction.
 */
package kd.epm.epdm.business.check.model.orgstruct;

import java.io.Serializable;

import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;

/**
 * 组织架构方案：成员映射与目标模型
 */
public class OrgStructPlan implements Serializable {

    /** 目标模型类型，form为模型所在表单 */
    public enum ModelType {
        /**
         * The only target type. getForm returns EpdmDatamodelEnum's form id for it, and any added
         * constant would share that form unless it overrides getForm.
         */
        DATAMODEL;

        public String getForm() {
            return EpdmDatamodelEnum.getFormId();
        }
    }

    private final long id;
    private final String number;
    private final long memberMapId;
    private final long tarModelId;
    private final ModelType modelType;
    private final String tarModelBaseType;

    public OrgStructPlan(long id, String number, long memberMapId, long tarModelId, ModelType modelType, String tarModelBaseType) {
        this.id = id;
        this.number = number;
        this.memberMapId = memberMapId;
        this.tarModelId = tarModelId;
        this.modelType = modelType;
        this.tarModelBaseType = tarModelBaseType;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getMemberMapId() {
        return memberMapId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public String getTarModelBaseType() {
        return tarModelBaseType;
    }
}
