/*
 * Builds a data-structure record for an application's multidimensional model and registers it
 * through a data model microservice, then writes an operation log entry for the attempt.
 * syncStruct drives the flow: it maps the app code to a preset catalog, and fillTableInfo gathers
 * the cube name and dimension columns, either from the local model objects or through a database
 * link's open API. The resulting map is saved, then sent again with the returned id before the
 * entity model is created. getCatalogByApp and getAppNum are inverse mappings between four app
 * codes and their preset catalog ids. writeLog runs in a finally block, so success and every
 * failure path produce one log entry.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.openapi.AppOpenApiError;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.api.AppOpenApiHelper;
import kd.epm.epdm.business.datasourse.MultiDsHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.OperationTypeEnum;

public class DataModelSyncStructHelper {
    private static final Log log = LogFactory.getLog(DataModelSyncStructHelper.class);
    public static final String KEY_PARENTCATALOGID = "parentcatalogid";
    public static final String KEY_CATALOGID = "catalogid";

    /**
     * Unknown or null app codes yield an empty string, which fillTableInfo stores unchanged as the
     * catalog.
     */
    public static String getCatalogByApp(String app) {
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            return D.s(EPDMConstant.EMR_CATALOG_ID);
        } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
            return D.s(CataLogPresetEnum.EPM_CM.getId());
        } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
            return D.s(CataLogPresetEnum.EPM_BGMD.getId());
        } else if (AppTypeEnum.RPT.getAppNum().equals(app)) {
            return D.s(CataLogPresetEnum.EPM_RPT.getId());
        }
        return "";
    }

    /**
     * Inverse of getCatalogByApp; a null or unmatched catalog id returns an empty string.
     */
    public static String getAppNum(String catalogId) {
        if (D.s(CataLogPresetEnum.EPM_CM.getId()).equals(catalogId)) {
            return AppTypeEnum.CM.getAppNum();
        } else if (D.s(CataLogPresetEnum.EPM_BGMD.getId()).equals(catalogId)) {
            return AppTypeEnum.BGMD.getAppNum();
        } else if (D.s(EPDMConstant.EMR_CATALOG_ID).equals(catalogId)) {
            return AppTypeEnum.EMR.getAppNum();
        } else if (D.s(CataLogPresetEnum.EPM_RPT.getId()).equals(catalogId)) {
            return AppTypeEnum.RPT.getAppNum();
        }
        return "";
    }

    /**
     * The Optional is always present: it holds the response message when non-empty, otherwise the
     * localized generic sync-failure text. writeLog depends on this by calling get() without a
     * check.
     */
    public static Optional<String> getErrorMsg(EPDMDataResponse<Map<String, Object>> epdmDataResponse) {
        String msg = null != epdmDataResponse && StringUtils.isNotEmpty(epdmDataResponse.getMessage())
                ? epdmDataResponse.getMessage()
                : ResManager.loadKDString("同步失败。", "DataModelSyncStructHelper_1", "epm-epml-business");
        return Optional.of(msg);
    }

    /**
     * Returns an empty Optional on success and an error message otherwise. modelNumber and
     * bizmodelNumber are only used when model or bizmodel is null, because fillTableInfo prefers
     * the numbers stored on those objects.
     */
    public static Optional<String> syncStruct(String app, DynamicObject model, DynamicObject bizmodel,
                                              DynamicObject dsmulti, String modelNumber, String bizmodelNumber) {
        Map<String, Object> tableInfos = null;
        EPDMDataResponse<Map<String, Object>> response = null;
        try {
            String dmCatalogId = getCatalogByApp(app);
            tableInfos = fillTableInfo(app, model, bizmodel, dmCatalogId, dsmulti, modelNumber, bizmodelNumber);

            response = new DataModelMsErHelper().save(tableInfos);
            if (null == response || !response.isSuccess()) {
                return getErrorMsg(response);
            }

            // A null data map gives id 0. A map without an "id" entry makes the unboxing throw,
            // which ends in the generic catch below with the generic message.
            Long datamodelId = response.getData() != null ? ((Long) response.getData().get("id")).longValue() : 0L;

            // The second call is sent the same map, now carrying the new record id under "model"
            // and the catalog converted from the string set in fillTableInfo.
            tableInfos.put("model", datamodelId);
            tableInfos.put("catalog", D.l(tableInfos.get("catalog")));
            response = new DataModelMsErHelper().modifyInfo(tableInfos);
            if (null != response && response.isSuccess()) {
                // The entity model is created only when both the save and the modify call succeed.
                MainModelCreateServiceHelper.saveEntityModelByMdd(datamodelId, (String)tableInfos.get("number"));
            }
            return null != response && response.isSuccess() ? Optional.empty() : getErrorMsg(response);

        } catch (KDBizException e) {
            response = new EPDMDataResponse(500, e.getMessage());
            return Optional.of(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : ResManager.loadKDString("同步失败。", "DataModelSyncStructHelper_1", "epm-epml-business"));
        } catch (Exception e) {
            // Unexpected exceptions are logged with their stack trace, but the caller only gets
            // the generic failure text.
            log.error("syncStruct error:", e);
            response = new EPDMDataResponse(500, e.getMessage());
            return getErrorMsg(null);
        } finally {
            // If fillTableInfo threw, tableInfos is still null here and the log entry shows null
            // for app and name.
            writeLog(response, tableInfos);
        }
    }

    /**
     * Local objects win over the passed numbers. With dbLink present, names and cube come from the
     * remote open API instead of the local objects, replacing any names read from model and
     * bizmodel.
     */
    private static Map<String, Object> fillTableInfo(String appNum, DynamicObject model, DynamicObject bizmodel,
                                                     String dmCatalogId, DynamicObject dbLink, String modelNumber, String bizmodelNumber) {
        Long modelId = null != model ? model.getLong("id") : 0L;
        modelNumber = null != model ? model.getString("shownumber") : modelNumber;
        String modelName = null != model ? model.getString("name") : null;
        Long bizmodelId = null != bizmodel ? bizmodel.getLong("id") : 0L;
        bizmodelNumber = null != bizmodel ? bizmodel.getString("number") : bizmodelNumber;
        String bizmodelName = null != bizmodel ? bizmodel.getString("name") : null;
        String cube;
        List<FieldInfo> dims;
        if (null == dbLink) {
            cube = DataModelHelper.getAppCube(appNum, model, bizmodel);
            dims = QuotaHelper.get().getDimsFieldInfo(appNum, modelNumber, bizmodelNumber);
        } else {
            DynamicObject databaseLinkFull = BusinessDataServiceHelper.loadSingle(dbLink.getLong("id"),"isc_database_link");
            // EMR cannot sync through a link that points to the same account; the exception is
            // turned into the returned message by syncStruct.
            if (MultiDsHelper.get().isSameAccount(databaseLinkFull) && AppTypeEnum.EMR.getAppNum().equals(appNum)) {
                throw new KDBizException(ResManager.loadKDString("管理报告应用暂不支持同步相同租户模型信息。", "DataModelSyncStructHelper_10", "epm-epml-business"));
            }
            dims = queryDimByLink(appNum, databaseLinkFull, modelNumber, bizmodelNumber);
            CustomApiResult<Object> result = DataModelHelper.getAppCubeByOpenApi(appNum, modelNumber, bizmodelNumber, databaseLinkFull);
            // When the open API call fails or returns no data, names and cube become empty
            // strings, so the record's number and table are empty.
            modelName = result.isStatus() && result.getData() != null ? (String) ((Map) result.getData()).get("modelName") : "";
            bizmodelName = result.isStatus() && result.getData() != null ? (String) ((Map) result.getData()).get("bizModelName") : "";
            cube = result.isStatus() && result.getData() != null ? (String) ((Map) result.getData()).get("cube") : "";
        }
        Map<String, Object> tableInfos = new HashMap(16);
        tableInfos.put("number", cube);
        tableInfos.put("name", modelName);
        tableInfos.put("table", cube);
        // Encodes the ids as "modelId,0,bizmodelId"; for model 101 with no bizmodel this gives
        // "101,0,0".
        tableInfos.put(EpdmDatamodelEnum.bizext.s(), modelId + "," + 0L + "," + bizmodelId);
        tableInfos.put("type", ResourceTypeEnum.DataStruct.getNumber());
        tableInfos.put("catalog", dmCatalogId);
        tableInfos.put("biz", appNum);
        // The dataset segment is added only when a bizmodel number exists, so a model-only sync
        // reads "system … ; cube table name …".
        String remark = String.format(ResManager.loadKDString("体系：%1$s（%2$s）", "DataModelSyncStructHelper_3", "epm-epml-business"), modelName, modelNumber);
        if (StringUtils.isNotEmpty(bizmodelNumber)) {
            remark = remark + String.format(ResManager.loadKDString("；数据集：%1$s（%2$s）", "DataModelSyncStructHelper_4", "epm-epml-business"), bizmodelName, bizmodelNumber);
        }
        remark = remark + String.format(ResManager.loadKDString("；多维数据表名：%1$s。", "DataModelSyncStructHelper_8", "epm-epml-business"), cube);
        tableInfos.put("remark", remark);
        tableInfos.put("appid", appNum);
        tableInfos.put("expire", Integer.MAX_VALUE);
        tableInfos.put("security", 0);
        tableInfos.put("version", "V01");
        tableInfos.put("status", "2");
        // The link id is 0 for a local sync, matching the 0 used for missing model ids.
        tableInfos.put(EpdmDatamodelEnum.dsmulti.s(), null != dbLink ? dbLink.getLong("id") : 0L);
        List<Map<String, Object>> details = getFields(dims);
        // The money column is appended after the dimension columns, so details always has one
        // entry more than dims.
        details.add(ErTableColEnum.FMONEY.toMap());
        tableInfos.put("details", details);
        return tableInfos;
    }

    /**
     * Each dimension becomes a required, non-primary, non-unique VARCHAR(100) column labelled as a
     * dimension. The source field keeps the original number while the column name is lower-cased
     * with Locale.ENGLISH so the result does not depend on the server locale; "Entity" becomes
     * field "entity". An empty dims list gives an empty result.
     */
    private static List<Map<String, Object>> getFields(List<FieldInfo> dims) {
        List<Map<String, Object>> fields = new ArrayList(dims.size());
        for (FieldInfo bizModelDim : dims) {
            Map<String, Object> detail = new HashMap(16);
            detail.put("srcfield", bizModelDim.getNumber());
            detail.put("field", bizModelDim.getNumber().toLowerCase(Locale.ENGLISH));
            detail.put("content", bizModelDim.getName());
            detail.put("datatype", DbFieldDateTypeEnum.VARCHAR.getNumber());
            detail.put("datalen", 100);
            detail.put("label", DataModelPresetLabelEnum.DIM.getValue());
            detail.put("required", true);
            detail.put("isprimary", "N");
            detail.put("type", "Other");
            detail.put("remark", bizModelDim.getName());
            detail.put("isunique", false);
            fields.add(detail);
        }
        return fields;
    }

    /**
     * Returns an empty string when the app has no bizmodel entity, the id is not set, or no row
     * matches.
     */
    public static String getBizmodelName(String appNum, Long bizmodelId) {
        String name = "";
        String bizmodelEntityId = DataModelHelper.getBizModelEntityId(appNum);
        if (StringUtils.isNotEmpty(bizmodelEntityId) && IDUtils.isNotNull(bizmodelId)) {
            DynamicObject dyn = QueryServiceHelper.queryOne(bizmodelEntityId, "id,name", (new QFilter("id", "=", bizmodelId)).toArray());
            name = null != dyn ? dyn.getString("name") : "";
        }
        return name;
    }

    /**
     * The message is "sync succeeded" only for a successful response; any other response,
     * including null, uses getErrorMsg, and it is then formatted with the app and model name into
     * the log text.
     */
    public static void writeLog(EPDMDataResponse<Map<String, Object>> response, Map<String, Object> tableInfos) {
        String msg = null != response && response.isSuccess() ? ResManager.loadKDString("同步成功。", "DataModelSyncStructHelper_6", "epm-epml-business")
                : getErrorMsg(response).get();
        String app = null != tableInfos ? (String) tableInfos.get("biz") : null;
        String name = null != tableInfos ? (String) tableInfos.get("name") : null;
        MultiLangEnumBridge msgBridge = new MultiLangEnumBridge("应用“%1$s”，模型名称“%2$s”，%3$s",
                "DataModelSyncStructHelper_7", "epm-epml-business", new Object[]{app, name, msg});
        OperationLogUtil.writeLog(AppTypeEnum.EPDM.getAppNum(), "epdm_dm", OperationTypeEnum.SYNC_STRUCT, msgBridge, 0L);
    }

    /**
     * A self link is replaced by null so the open API helper queries without a remote link. The
     * result is mapped into FieldInfo objects when it is a non-empty list; a null, failed or empty
     * result is logged and turned into a KDBizException.
     */
    public static List<FieldInfo> queryDimByLink(String app, DynamicObject databaseLinkFull, String modelNum, String bizModelNum) {
        CustomApiResult<Object> dims = AppOpenApiHelper.get(app).queryDims(app, modelNum, bizModelNum,
                isSelf(databaseLinkFull) ? null : databaseLinkFull);
        if (dims != null && dims.isStatus() && dims.getData() != null && CollectionUtils.isNotEmpty((List) dims.getData())) {
            List<Map<String, Object>> dimsData = (List) dims.getData();
            return CollectionUtils.isNotEmpty(dimsData) ? dimsData.stream().map(e -> QuotaHelper.get().buildFieldInfo(e)).collect(Collectors.toList()) : Collections.emptyList();
        } else {
            log.error("syncStructByLink error:" + JSONUtils.toString(dims));
            // The API's own message is shown only when the call failed, the message is non-empty
            // and showErrorMsg allows its error code; otherwise the generic dimension-failure text
            // is used.
            if (dims != null && !dims.isStatus() && StringUtils.isNotEmpty(dims.getMessage()) && AppOpenApiError.showErrorMsg(dims.getErrorCode())) {
                throw new KDBizException(dims.getMessage());
            } else {
                throw new KDBizException(ResManager.loadKDString("获取维度信息失败。", "DataModelSyncStructHelper_9", "epm-epml-business"));
            }
        }
    }

    public static boolean isSelf(DynamicObject databaseLinkFull) {
        return MultiDsHelper.get().isSelf(databaseLinkFull);
    }
}
