/*
 * Provides static entry points for data-model permissions. List filters limit which models a user
 * may see by catalog, while field and record filters limit what a model's data may show. A
 * resource model id is first mapped to its current main id through DataModelPresetHelper.
 * DataModelPermSerivce then supplies the permission bean whose field map or QFilter is applied.
 * When debug SQL printing is on, the computed ids, fields and filters are logged.
 */
package kd.epm.epdm.business.dataperm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.dataperm.context.EpdmBizCataLogBillListPermHandler;
import kd.epm.epdm.business.dataperm.context.EpdmBizTreeListPermContext;
import kd.epm.epdm.common.util.DebugLogUtil;

/**
 * 自定义报表数据权限处理
 **/
public class DataModelPermHelper {

    private static final Log log = LogFactory.getLog(DataModelPermHelper.class);

    public static QFilter getDataModelListPermQFilter(Collection<Long> catalogIds) {
        // Defaults to the epdm_dm form, which triggers the id conversion below.
        return getDataModelListPermQFilter(catalogIds, "epdm_dm");
    }

    /**
     * 自定义查询页面数据权限
     * @param catalogIds 目录Ids
     * @return QFilter
     */
    public static QFilter getDataModelListPermQFilter(Collection<Long> catalogIds, String billFormId) {
        BizTreeListPermContext permContext = getDataModelTreePermContext(DataPermTypeEnum.READ_WRITE, null);
        Collection<Long> ids = BizDataPermHelper.getRightListsWithCatalog(permContext, catalogIds);
        // A null id collection makes the method return null instead of a filter; an empty
        // collection still produces an in-filter.
        if (ids != null) {
            if ("epdm_dm".equals(billFormId)) {
                // For epdm_dm, the permitted ids are replaced by the values of the map returned
                // for them, so the filter targets those ids instead.
                ids = DataModelPresetHelper.getDataModelResMainIdMap(ids).values();
            }
            return new QFilter("id", "in", ids);
        }
        return null;
    }

    public static BizTreeListPermContext getDataModelTreePermContext(DataPermTypeEnum dataPermType, DynamicTreeContext context) {

        String billFormId = EpdmDatamodelEnum.getFormId();

        BizTreeListPermContext bizTreeListPermContext = new EpdmBizTreeListPermContext("epdm_dm", dataPermType);

        bizTreeListPermContext.setCustomParam(context);

        // Permission is checked on iscx_catalog through the model's catalog field, with creater_id
        // as the creator key.
        EpdmBizCataLogBillListPermHandler hander = new EpdmBizCataLogBillListPermHandler("iscx_catalog", billFormId);
        hander.setRefField(EpdmDatamodelEnum.catalog.s());
        hander.setCreatorIdKey("creater_id");
        bizTreeListPermContext.setHandler(hander);
        return bizTreeListPermContext;
    }

    /**
     * 过滤字段
     * @param dataModelId 数据模型ID
     * @return Map
     */
    public static Map<String, Object> filterFields(Long dataModelId) {
        //取当前版本
        Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
        // A model without a main id leaves permFields null, so callers skip field filtering.
        Long dmMainId = dmMainIds.get(dataModelId);

        Map<String, Object> permFields = null;
        if (IDUtils.isNotNull(dmMainId)) {
            DataModelPermSerivce<Object> permSerivce = new DataModelPermSerivce();
            RefModelPermBean permBean = permSerivce.get(dmMainId);
            permFields = permBean.getHiddenFields();
        }

        if (DebugLogUtil.isPrintSQL()) {
            log.info(String.format("filterFields: dmMainId:%s, permFields:%s", dmMainId, permFields));
        }

        return permFields;
    }

    /**
     * 过滤字段
     * @param dataModelId 数据模型ID
     * @param fields 字段
     * @param <T> 范型
     */
    public static <T> void filterFields(Long dataModelId, List<T> fields) {

        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        Map<String, Object> permFields = filterFields(dataModelId);

        // A null map leaves the list intact, and an empty map removes every field.
        if (null != permFields) {
            if (MapUtils.isEmpty(permFields)) {
                fields.clear();
            } else {
                fields.removeIf(field -> {
                    // Elements that are not Maps are matched using an empty key.
                    String fieldKey = "";
                    if (field instanceof Map) {
                        fieldKey = (String) ((Map)field).get("field");
                    }

                    // A field is kept only when its field value is a key of the permission map;
                    // for example, with keys {a,b}, the rows a, b and c become a and b.
                    return !permFields.containsKey(fieldKey);
                });
            }
        }
    }

    /**
     * 过滤记录
     * @param dataModelId 数据模型ID
     * @param where 表记录过滤条件
     * @return String
     */
    public static String filterRecords(Long dataModelId, String where) {
        return filterRecords(dataModelId, where, true);
    }

    /**
     * filterRecords
     * @param dataModelId 数据模型ID
     * @param where 表记录过滤条件
     * @param isResModelId id类型
     * @return String
     */
    public static String filterRecords(Long dataModelId, String where, boolean isResModelId) {
        Long dmMainId;
        // When isResModelId is true, the id is mapped to its current main id and where is returned
        // unchanged if none exists; otherwise the id is used as is.
        if (isResModelId) {
            //取当前版本
            Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
            dmMainId = dmMainIds.get(dataModelId);
            if (IDUtils.isNull(dmMainId)) {
                return where;
            }
        } else {
            dmMainId = dataModelId;
        }

        StringBuilder wherePerm = new StringBuilder(where);
        DataModelPermSerivce<Object> permSerivce = new DataModelPermSerivce();
        RefModelPermBean permBean = permSerivce.get(dmMainId);
        QFilter filter = permBean.getQFilter();

        if (null != filter) {
            // The filter is joined with and inside parentheses, using QFilter's string form; for
            // example, x=1 becomes x=1 and (…).
            wherePerm.append(" and (").append(filter).append(")");
        }

        if (DebugLogUtil.isPrintSQL()) {
            log.info(String.format("filterRecords: dmMainId:%s, where:%s, wherePerm:%s", dmMainId, where, wherePerm));
        }

        return wherePerm.toString();
    }

    /**
     * 过滤记录
     * @param dataModelId 数据模型ID
     * @return QFilter
     */
    public static QFilter filterRecords(Long dataModelId) {
        // A null id or a missing main id leaves the result null, meaning no permission filter.
        QFilter filter = null;
        if (IDUtils.isNotNull(dataModelId)) {
            //取当前版本
            Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList(dataModelId));
            Long dmMainId = dmMainIds.get(dataModelId);
            if (IDUtils.isNotNull(dmMainId)) {
                DataModelPermSerivce<Object> permSerivce = new DataModelPermSerivce();
                RefModelPermBean permBean = permSerivce.get(dmMainId);
                filter = permBean.getQFilter();
            }
        }

        if (DebugLogUtil.isPrintSQL()) {
            log.info(String.format("filterRecords: dataModel:%s, wherePerm:%s", dataModelId, filter));
        }

        return filter;
    }

}
