/*
 * Builds the synced field list for consolidation and budget models from the dimensions that the
 * model's application returns through its open API. Everything else is inherited from the
 * management report service.
 */
package kd.epm.epdm.business.check.factory.msservice;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.check.model.ddl.Field;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;

/**
 * 合并、预算应用：同步字段为体系（或数据集）的维度；其余方法同管理报告服务
 */
public class CmEbCheckMsServiceImpl extends EmrCheckMsServiceImpl {

    /**
     * 每个维度一个字段（按维度编码，保持维度顺序），标签为维度类型（为空时为 1）
     */
    @Override
    public Map<String, Field> getEntryModelSyncFields(String modeltype, long modelid, String modelbasetype, MDModel epbsModel) {
        CustomApiResult<Object> dims = AppOpenApiHelper.get(epbsModel.getApp()).queryDims(epbsModel.getApp(),
                epbsModel.getModelNumber(), epbsModel.getBusModelNumber(), null);
        // A failed call stops with the API's own message instead of returning partial fields.
        if (!dims.isStatus()) {
            throw new KDBizException(dims.getMessage());
        }
        Map<String, Field> fields = new LinkedHashMap<>(16);
        // Each dimension map becomes one Field, keyed and named by its number. A repeated number
        // overwrites the earlier field but keeps that field's first position in the map.
        for (Map<String, Object> dim : (List<Map<String, Object>>) dims.getData()) {
            String mdDimType = D.s(dim.get("mdDimType"));
            fields.put(D.s(dim.get("number")), new Field(D.s(dim.get("number")), new LocaleString(D.s(dim.get("name"))),
                    EPDMETLTaskHelper.getDimDataType(dim), StringUtils.isEmpty(mdDimType) ? "1" : mdDimType));
        }
        return fields;
    }
}
