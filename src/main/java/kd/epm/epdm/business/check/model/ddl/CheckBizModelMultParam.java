/*
 * Immutable, serializable pair of scene id and model type that identifies where reconciliation
 * model data is written; both values are set once in the constructor.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;

import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账模型写入参数
 */
public class CheckBizModelMultParam implements Serializable {

    private final long sceneId;
    private final CheckMainModelTypeEnum modelType;

    public CheckBizModelMultParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }
}
