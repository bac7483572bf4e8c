/*
 * Supports the query designer for integrated-mode data models: it sets up form controls, supplies
 * field lists and runs queries. componentsInitialize reads the selected model's type, stores it in
 * the page cache under "type", toggles controls for data-combination models, and then hands the
 * type to componentsInitializeByStruct. The getFields overloads replace the caller's list with the
 * checked fields of the last flow node, but only for a combination model that is not yet deployed.
 * Otherwise they leave the list as it was. query runs a filtered query through
 * IntegratedModeHelper and flattens each row into a map keyed by the lower-cased "code / name" of
 * each column.
 */
package kd.epm.epdm.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epdm.business.analytics.QueryDesignerControlHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;

public class DataQueryIMUtils {

    /**
     * Does nothing when no model is selected. notDataComb is false only for data-combination models,
     * which hide ordering, grouping, count and function options and lock the link field.
     */
    public static void componentsInitialize(IFormView view, Long modelId) {
        DynamicObject dynamicObject = (DynamicObject) view.getModel().getValue("model");
        if (dynamicObject == null) {
            return;
        }
        String type = dynamicObject.getString("type.number");
        view.getPageCache().put("type", type);
        Boolean notDataComb = !ResourceTypeEnum.DataComb.getNumber().equals(type);
        view.setVisible(notDataComb, new String[] {"tab_orders", "tab_groups", "iscount", "func"});
        view.setEnable(notDataComb, new String[] {"link"});

        // 数据集合模型时，数据库连接默认为 epdm_epml
        if (!notDataComb) {
            // The link is only set when a database link numbered epdm_epml exists; otherwise the
            // disabled link field keeps whatever value it already had.
            DynamicObject linkObj = QueryServiceHelper.queryOne("isc_database_link",
                "id",
                new QFilter("number", "=", "epdm_epml").toArray());
            if (linkObj != null) {
                view.getModel().setValue("link", linkObj.getLong("id"));
            }
        }
        componentsInitializeByStruct(view, modelId, type);
    }

    /**
     * The type must be the model type number, as cached by componentsInitialize; for types other
     * than data-struct, tab visibility is left unchanged and only the gmethod combo is rebuilt.
     */
    public static void componentsInitializeByStruct(IFormView view, Long modelId, String type) {
        boolean isStruct = ResourceTypeEnum.DataStruct.getNumber().equals(type);
        if (isStruct) {
            boolean isMDDNoExt = false;
            MDModel modelInfo = DataModelServiceHelper.get().queryDataModelBizExt(modelId);
            String app = null != modelInfo ? modelInfo.getApp() : null;
            //只有EMR应用时，才读取结构化业务模型
            if (null != modelInfo && AppTypeEnum.EMR.getAppNum().equals(app)) {
                BizDataModelRequest request = new BizDataModelRequest(modelInfo.getModelId(), modelInfo.getBusModelId());
                // The groups tab ends up visible only for an EMR model whose business model is
                // missing or is not multi-table-without-extension; every non-EMR or unresolved
                // struct model hides it.
                isMDDNoExt = null != request.getBizModel() && request.getBizModel().isMultiAndNotExtModel();
            } else {
                isMDDNoExt = true;
            }
            view.setVisible(!isMDDNoExt, new String[] {"tab_groups"});
        }
        List<ValueMapItem> items = ((ComboProp) view.getModel().getProperty("gmethod")).getComboItems();
        //汇总方法：单表结构化时仅SUM可用，其他情况全部可用
        ((ComboEdit) view.getControl("gmethod")).setComboItems(items.stream().map(e -> new ComboItem(null, e.getName(), e.getValue(), isStruct ? "SUM".equals(e.getValue()) : true)).collect(Collectors.toList()));
    }

    /**
     * 获取数据集合模型字段
     */
    public static void getFields(Long modelId, String type, List<Map<String, Object>> fields) {
        // This overload trusts the caller's type string, whereas the next one asks
        // IntegratedModeUtils.isCombo; in both, a deployed or non-combination model leaves the
        // list untouched.
        if (ResourceTypeEnum.DataComb.getNumber().equals(type)
            && !IntegratedModeUtils.isDeploy(modelId)) {
            fields.clear();// 未部署时从流程图配置获取字段
            UiData data = IntegratedModeUtils.getUiData(modelId);
            // Because the list is cleared first, it stays empty if the flow has no last node.
            getFields(data, fields);
        }
    }

    /**
     * 获取数据集合模型字段
     */
    public static void getFields(Long modelId, List<Map<String, Object>> fields) {
        if (IntegratedModeUtils.isCombo(modelId)
            && !IntegratedModeUtils.isDeploy(modelId)) {
            fields.clear();// 未部署时从流程图配置获取字段
            UiData data = IntegratedModeUtils.getUiData(modelId);
            getFields(data, fields);
        }
    }

    private static void getFields(UiData data, List<Map<String, Object>> fields) {
        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
        if (lastNode == null) {
            return;
        }
        List<TableField> tableFields = IntegratedModeUtils.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());

        for (TableField tableField : tableFields) {

            // Fields are prefixed with their source table to keep the names apart across tables;
            // for example, table "t1" and field "amount" give "t1_amount", but a flow with a
            // single node gives just "amount".
            String number = tableField.getFromTable() + "_" + tableField.getNumber();
            if (data.getFlowNodes().size() == 1) {
                number = tableField.getNumber();
            }

            // Field, fullnumber and label all come from the same flow field, and every entry is
            // marked as a non-key leaf.
            Map<String, Object> map = new HashMap<>(0);
            map.put("is_primary_key", false);
            map.put("field", number);
            map.put("label", tableField.getName());
            map.put("fullnumber", number);
            map.put("id", tableField.getId());
            map.put("data_type", tableField.getDataType());
            map.put("isLeaf", true);
            // A map is built for every field, but only checked fields are added, in the order
            // IntegratedModeUtils returned them.
            if (tableField.getChecked()) {
                fields.add(map);
            }
        }
    }

    /**
     * 获取数据集合模型数据
     */
    public static List<Map<String, Object>> query(final DynamicObject aly) {
        Long modelId = aly.getLong("model_id");
        QFilter filter = QueryDesignerControlHelper.buildQueryFilterCB(aly);

        EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query =
            IntegratedModeHelper.get().query(modelId, filter, null);
        // A null response, null data or an unsuccessful response all yield the empty list at the
        // else branch.
        if (query != null && query.getData() != null && query.isSuccess()) {
            List<IMColumn> columns = query.getData().item1;// 列
            List<JSONObject> rows = query.getData().item2;// 行
            List<Map<String, Object>> list = new ArrayList<>(0);
            for (JSONObject row : rows) {
                Map<String, Object> map = new HashMap<>(0);
                for (IMColumn column : columns) {
                    // Both code and name are lower-cased in the key; for example, column code
                    // "AMT" named "Amount" gives key "amt / amount", and a row without "AMT"
                    // stores "".
                    String name = column.getCode() + " / " + column.getName();
                    String value = row.getOrDefault(column.getCode(), "").toString();
                    map.put(name.toLowerCase(), value);
                }
                list.add(map);
            }
            return list;
        } else {
            return new ArrayList<>(0);
        }
    }
}
