/*
 * Connects combination models to EMR multi-table structured business models in both directions.
 * saveToEmr turns the checked fields of the flow's last node into UnionBizModelField entries,
 * links each to the data model of its source table node, and opens the new-union-model form.
 * saveFromEmr runs once that business model exists: it writes the business model id into the
 * stored flow configuration, sets deploy status "3" and run status "0", and deploys. getNumber
 * looks up a business model number through the model cache and falls back to tableNumber.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeDeployManageHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelFormUtil;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrIntegratedModelUtils {

    /**
     * Written to only by saveFromEmr's catch block.
     */
    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EmrIntegratedModelUtils.class);

    /**
     * 根据流程图最后节点中勾选的字段，打开新增多表结构化表单
     */
    public static void saveToEmr(IFormView view, UiData uiData, long modelId,
                                 long domainId, String groupId, long linkId) {
        UnionModelBean unionModelBean = new UnionModelBean(
            linkId, IDUtils.toLong(groupId),
            uiData.getNumber(), new LocaleString(uiData.getName()));

        //选中了哪些表的哪些字段
        List<UnionBizModelField> fields = new ArrayList<>(0);
        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(uiData);
        // Without a last node the form is never opened and nothing is shown.
        if (lastNode == null) {
            return;
        }
        List<TableField> tableFields = IntegratedModeUtils.getFields(lastNode, uiData.getFlowNodes(), uiData.getFlowEdges());
        // Maps each Table node's alias number to its source model id; if two nodes share an alias,
        // the last one wins.
        Map<String, Long> map = new HashMap<>(0);
        List<FlowNodeSerialize> tables = uiData.getFlowNodes().stream()
            .filter(x -> x.getType() == FlowNodeTypeEnum.Table).collect(Collectors.toList());
        for (FlowNodeSerialize node : tables) {
            map.put(node.getAliasNumber(), IDUtils.toLong(node.getFromModelId()));
        }
        List<TableField> checked = tableFields.stream().filter(TableField::getChecked).collect(Collectors.toList());
        for (TableField tableField : checked) {
            // A field whose source table is not a Table node in this flow gets data model id 0.
            final Long dataModelId = map.getOrDefault(tableField.getFromTable(), 0L);
            // The output number is resolved against the last node's field renames instead of
            // taking tableField.getNumber() as is.
            final String number =  IntegratedModeConverter.getRenameMapOutputNumber(tableField,
                tableField.getNumber(),lastNode.getFieldRenames());
            UnionBizModelField field = new UnionBizModelField(dataModelId, number,
                    new LocaleString(tableField.getName()));
            field.setDbDataType(tableField.getDataType());
            if (tableField.getMemo() != null) {
                // A memo without dataLen gives a field size of 50; without a memo at all, no size
                // is set.
                field.setFieldSize(Integer.parseInt(tableField.getMemo().getOrDefault("dataLen", "50").toString()));
            }
            // Required maps to must-input, and every field is created as non-unique.
            field.setMustInput(tableField.getRequired());
            field.setUnique(false);
            fields.add(field);
        }
        UnionBizModelFormUtil.openAddNewUnionBizModelForm(view, modelId, domainId, unionModelBean, fields);
    }


    /**
     * 创建多表结构化后，部署集合模型
     *
     * @param dataModelId   集合模型ID
     * @param useModelId    业务模型ID
     * @param tableNumber   部署使用的标识
     */
    public static boolean saveFromEmr(Long dataModelId, Long useModelId, String tableNumber) {
        // Any exception is logged and reported as false; true is returned only after deploy
        // returns without throwing.
        try {
            if (IDUtils.isNull(dataModelId) || IDUtils.isNull(useModelId)) {
                return false;
            }
            //获取集合模型配置
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm_cps_model",
                    "id,linkrowid,content",
                    new QFilter("linkrowid", "=", dataModelId).toArray());
            if (dynamicObject == null) {
                return false;
            }
            String content = dynamicObject.getString("content");
            if (StringUtils.isEmpty(content)) {
                return false;
            }

            UiData uiData = JSONUtils.parse(content, UiData.class);
            if (uiData == null) {
                return false;
            }
            // The business model id is set before saving, so both the stored config and the deploy
            // call carry it.
            uiData.setBizModelId(useModelId.toString());

            //保存配置
            IntegratedModeUtils.saveConfig(dataModelId, JSONUtils.toString(uiData));

            //更新部署状态和运行状态
            EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId.toString());
            // Config is saved and statuses are updated before deploy runs, so if deploy throws,
            // those writes remain while the method returns false.
            storageScheme.setDepstatus("3");
            storageScheme.setRunstatus("0");
            IntegratedModeUtils.saveOrUpdateByLinkedModeId(storageScheme);
            IntegratedModeDeployManageHelper.deploy(uiData, tableNumber);
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        return true;
    }


    /**
     * 获取业务模型标识，取不到时返回默认标识
     */
    static String getNumber(Long modelId, Long useModelId, String tableNumber) {
        // Every failure path, including a missing cache, a missing business model or an exception,
        // returns tableNumber unchanged.
        try {
            ModelCache modelCache = ModelCacheHelper.get(modelId);
            if (modelCache == null) {
                return tableNumber;
            }
            AbstractBizModelBean bizModelById = modelCache.getBizModelById(useModelId);
            if (bizModelById == null) {
                return tableNumber;
            }
            return bizModelById.getNumber();
        } catch (Exception ex) {
            return tableNumber;
        }
    }

}
