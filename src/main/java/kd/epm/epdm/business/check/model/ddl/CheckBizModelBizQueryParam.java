/*
 * Adds an ordered set of select fields to the base query parameters, for queries that need more
 * than plain field keys.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 指定查询列（含聚合函数）的对账模型查询参数
 */
public class CheckBizModelBizQueryParam extends CheckBizModelQueryParam {

    /**
     * Keeps insertion order and drops duplicates; the getter returns this live set, so callers
     * fill it in place.
     */
    private final Set<BizDataModelRequest.SelectField> selectFields = new LinkedHashSet<>(16);

    public CheckBizModelBizQueryParam(long sceneId, CheckMainModelTypeEnum modelType) {
        super(sceneId, modelType);
    }

    public Set<BizDataModelRequest.SelectField> getSelectFields() {
        return selectFields;
    }
}
