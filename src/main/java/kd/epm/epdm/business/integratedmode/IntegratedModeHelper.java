/*
 * Implements the EPDM side of the integrated-mode helper hooks: model tree setup, pushing callback
 * data to a page control, permission filtering, model renaming, deployment and table clearing.
 * Deployment first checks that the posted design matches the stored one and has more than one
 * node. When a model id is present, it hands off to an EMR save. Otherwise it checks that the
 * target table is empty, finds the terminal output node from the flow edges and collects its
 * checked fields. It then renames those fields, prepends a fixed fid key and saves the main model
 * through MainModelService via modifyModel, then stores the design content and runs the deploy
 * manager. Clearing drops the table named by the model's number inside a new transaction.
 */
package kd.epm.epdm.business.integratedmode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeDeployManageHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.etl.helper.MainModelCreateServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

public class IntegratedModeHelper extends EpbsIntegratedModelHelper {

    /**
     * Holds the instance returned by get(); it is created on the first call while still null and
     * reused afterwards.
     */
    private static IntegratedModeHelper current;

    //获取单例
    public static IntegratedModeHelper get() {
        if (current == null) {
            current = new IntegratedModeHelper();
        }
        return current;
    }

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeHelper.class);



    @Override
    public void initDataModelTree(TreeView treeView, String focusNodeId) {
        DataModelServiceHelper.get().initDataModelTree(treeView,focusNodeId);
    }

    @Override
    public <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data) {
        // The form must contain a custom control keyed "customcontrolap"; the whole callback event
        // is handed to it as its data.
        CustomControl custom=view.getControl("customcontrolap");
        custom.setData(data);
    }

    @Override
    protected String DataModelPermHelperFilterRecords(Long dataModelId, String where) {
        // Delegates to DataModelPermHelper, which narrows the given where clause by the data
        // permissions of the data model.
        return DataModelPermHelper.filterRecords(dataModelId,where);
    }



    @Override
    public DynamicObject EpdmAnalysisEnumGetLoadSingle(Object pkId, boolean cache) {
        return EpdmAnalysisEnum.get().loadSingle(pkId,cache);
    }


    @Override
    public void editBasicInfo(Long dataModel, String name,Long catalogId){
        MainModelCreateServiceHelper.updateModel(dataModel,name,catalogId);
    }

    /**
     * 部署：校验数据与输出节点，修改主模型字段后保存存储方案并发布
     */
    @Override
    public void deploy(AbstractFormPlugin plugin,UiData data){
        // Declared outside the try so the finally block can compute the elapsed time for the
        // metrics call.
        long startTime = 0L;
        try {
            // The deploy button stays disabled while checks and saves run; the finally block
            // re-enables it on every path, including each early return and caught exception.
            plugin.getView().setEnable(false, "deploy");
            startTime=System.currentTimeMillis();
            Long modelId= IDUtils.toLong(data.getModelId());
            Long domainId=IDUtils.toLong(data.getDomainId());
            // Both custom params fall back to "0" when the page was opened without them.
            Long dataModelId=IDUtils.toLong(plugin.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel","0").toString());
            String catalog=plugin.getView().getFormShowParameter().getCustomParams().getOrDefault("catalog","0").toString();
            // A null stored design ends deployment silently, with no notification.
            UiData dataInDB=IntegratedModeUtils.getUiData(dataModelId);
            if (dataInDB==null){
                return;
            }
            // The posted design and the stored design are compared in JSON form, so any unsaved
            // edit blocks deployment until it is saved.
            if (!IntegratedModeUtils.equals(JSONUtils.toString(data),JSONUtils.toString(dataInDB))){
                plugin.getView().showErrorNotification(ResManager.loadKDString("数据变更，请保存后再部署。", "IntegratedModeDesignPlugin_0", "epm-epml-formplugin", new Object[0]));
                return;
            }
            if (dataInDB.getFlowNodes().size()==1){
                plugin.getView().showErrorNotification(ResManager.loadKDString("单节点不能部署。", "IntegratedModeDesignPlugin_11", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // With a model id present, deployment goes entirely to EmrIntegratedModelUtils, and
            // none of the table, field or model steps below run.
            if (IDUtils.isNotNull(modelId)){
                EmrIntegratedModelUtils.saveToEmr(plugin.getView(),data,modelId,domainId,catalog,dataModelId);
                return;
            }
            BizTableRequest request = new BizTableRequest();
            request.setDbRout("epm.dw");
            request.setTable(IntegratedModeUtils.getTableName(dataInDB.getNumber()));
            // Deployment is refused while the target table on route "epm.dw" still holds rows, as
            // reported by hasData; clearing is done by doDeleteTable.
            if (hasData(request)){
                plugin.getView().showErrorNotification(ResManager.loadKDString("数据表不为空，请先执行清数。", "IntegratedModeDesignPlugin_15", "epm-epml-formplugin", new Object[0]));
                return;
            }
            // An empty node list, or several nodes with no edges, leaves no way to find the
            // terminal output node.
            if (CollectionUtils.isEmpty(dataInDB.getFlowNodes())||(dataInDB.getFlowNodes().size()>1&&CollectionUtils.isEmpty(dataInDB.getFlowEdges()))){
                plugin.getView().showErrorNotification(ResManager.loadKDString("末端输出节点未配置。", "IntegratedModeDesignPlugin_2", "epm-epml-formplugin", new Object[0]));
                return;
            }
           // Defaults to the first node; the loop replaces it with the first node that is the
           // target of some edge but the source of none. Example: edges A→B and B→C give sources
           // [A,B] and targets [B,C], so C is chosen. If no node qualifies, the first node stays.
           FlowNodeSerialize lastNode = CollectionUtils.isEmpty(dataInDB.getFlowNodes()) ? null :
                    dataInDB.getFlowNodes().get(0);
            List<String> sourceIds = dataInDB.getFlowEdges().stream().map(x -> x.getSource()).collect(Collectors.toList());
            List<String> targetIds = dataInDB.getFlowEdges().stream().map(x -> x.getTarget()).collect(Collectors.toList());
            for (FlowNodeSerialize node : dataInDB.getFlowNodes()) {
                if (targetIds.contains(node.getId())&& !sourceIds.contains(node.getId())){
                    lastNode=node;
                    break;
                }
            }
            // Only fields marked checked become output columns of the model.
            List<TableField> fields = IntegratedModeUtils.getFields(lastNode, dataInDB.getFlowNodes(), dataInDB.getFlowEdges()).stream().filter(TableField::getChecked).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fields)||lastNode==null){
                plugin.getView().showErrorNotification(ResManager.loadKDString("未配置输出字段。", "IntegratedModeDesignPlugin_3", "epm-epml-formplugin", new Object[0]));
                return;
            }
            //获取主模型ID
            Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singletonList(dataModelId));
            // When no main model is mapped, the data model id itself serves as the main model id.
            Long mainModelId=dataModelMainIdMap.getOrDefault(dataModelId,dataModelId);
            Map<String, Object> params=new HashMap<>(0);
            params.put("model",dataModelId);
            params.put("compatible",true);
            params.put("cols",new ArrayList<>());
            // Any failure reported by the MainModelService "fields" call stops deployment with the
            // service's own message.
            EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse)DispatchServiceHelper.invokeBizService("epm",
                    "epdm","MainModelService","fields",new Object[]{params});
            if (!response.isSuccess()){
                plugin.getView().showErrorNotification(response.getMessage());
                return;
            }
            // Each field number is replaced by its output name, taken from the terminal node's
            // rename map and keyed by the field's unique name.
            for (TableField field : fields) {
                String name=IntegratedModeConverter.getRenameMapOutputNumber(field,IntegratedModeUtils.getFieldUniqueName(field),lastNode.getFieldRenames());
                field.setNumber(name);
            }
            //固定主键
            TableField fid=new TableField();
            fid.setNumber("fid");
            fid.setName("fid");
            fid.setDataType("long");
            fid.setRequired(true);
            fields.add(0,fid);
            EPDMDataResponse<Map<String,Object>> response_modify = modifyModel(data.getNumber(),data.getName(),mainModelId,fields);
            if (!response_modify.isSuccess()){
                plugin.getView().showErrorNotification(response_modify.getMessage());
                return;
            }
            // The stored design content is overwritten with the posted JSON before the deploy
            // manager runs.
            EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId+"");
            storageScheme.setContent(JSONUtils.toString(data));
            IntegratedModeUtils.saveOrUpdateByLinkedModeId(storageScheme);
            plugin.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "DataModelListPlugin_9", "epm-epml-formplugin", new Object[0]));
            // The success notice is already shown, yet an exception thrown here still reaches the
            // catch block and is shown as an error.
            IntegratedModeDeployManageHelper.deploy(data);
        }catch (Exception e){
            plugin.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // Metric failures are only logged, so they cannot replace the outcome shown to the
            // user or keep the button disabled.
            try {
                long elapsed = System.currentTimeMillis() - startTime;
                //打点
                Map<String,String> labels=new HashMap<>();
                labels.put("modelId",data.getModelId());
                labels.put("domainId",data.getDomainId());
                labels.put("bizModelId",data.getBizModelId());
                labels.put("app",data.getApp());
                // The mode label becomes the text "null" when no mode is set.
                labels.put("mode",data.getMode()!=null?data.getMode().name():"null");
                labels.put("ruleId",data.getRuleId());
                BizMetricsServiceHelper.metrics("epmepdm_dmDeplay",null,labels,elapsed);
            } catch (Exception e) {
                logger.error("deploy metrics error",e);
            }
            plugin.getView().setEnable(true, "deploy");
        }
    }

    @Override
    public EPDMDataResponse<Map<String,Object>> modifyModel(String number, String name,Long mainModelId, List<TableField> fields) {
        try {
            // The table name gets "t_" plus "epdm_" unless the number already starts with "epdm",
            // checked case-insensitively while the original case is kept. Example: "sales" gives
            // "t_epdm_sales"; "EPDM_sales" gives "t_EPDM_sales".
            String table= "t_"+(number.toLowerCase().startsWith("epdm")?number:"epdm_"+number);
            Map<String, Object> params=new HashMap<>(0);
            params.put("number",number);
            params.put("name",name);
            params.put("type", ResourceTypeEnum.DataComb.getNumber());
            params.put("table",table);
            params.put("biz","bcm");
            params.put("appid","epdm");
            params.put("ispreset","N");
            List<Map<String, Object>> details=new ArrayList<>(0);
            Map<String,Object> overwrite=new HashMap<>(0);
            for (TableField field : fields) {
                // A new map per field gives each detail entry its own settings.
                overwrite=new HashMap<>(0);
                // A null required flag counts as "N".
                overwrite.put("required",Boolean.TRUE.equals(field.getRequired())?"Y":"N");
                overwrite.put("content",field.getName());
                overwrite.put("datatype",field.getDataType());
                // Only the field numbered "fid" is flagged as the primary key; every other field
                // is "N".
                overwrite.put("isprimary","fid".equals(field.getNumber())?"Y":"N");
                overwrite.put("resMainId",mainModelId);
                details.add(IntegratedModeUtils.buildField(field.getNumber(),overwrite));
            }
            params.put("details",details);
            return (EPDMDataResponse)DispatchServiceHelper.invokeBizService("epm",
                    "epdm", "MainModelService", "save", new Object[]{params});
        }catch (KDBizException ex){
            throw ex;
        }
    }

    /**
     * 清数
     */
    @Override
    public void doDeleteTable(AbstractFormPlugin plugin){
        // The work runs in its own new transaction, separate from any transaction the caller
        // holds.
        TXUtils.requiresNew(tx -> {
            Long id=(Long)plugin.getView().getFormShowParameter().getCustomParam("datamodel");
            QFilter f=new QFilter("id","=",id);
            // When no epdm_dm record matches the page's "datamodel" id, nothing is dropped and no
            // message is shown.
            DynamicObject query = QueryServiceHelper.queryOne("epdm_dm", "id,number", f.toArray());
            if (query==null){
                return;
            }
            String table=query.getString("number");
            // Everything from the first "@" onward is removed from the number to get the table
            // name. Example: "sales@2" becomes "sales".
            if (table.contains("@")){
                table=table.substring(0,table.indexOf("@"));
            }
            try {
                // The model number goes straight into the DROP TABLE statement, which runs on the
                // EPBS database route.
                String sql = String.format("DROP TABLE %s", table );
                DB.execute(AppDBRouteEnum.EPBS.getDbRoute(),sql);
                OperationLogUtil.writeLog(APP_ID, "epdm_integrated_mode", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(table));
                plugin.getView().showSuccessNotification(ResManager.loadKDString("清数成功。", "IntegratedModeDesignPlugin_13", "epm-epml-formplugin", new Object[0]));
            } catch (Exception e) {
                // Only a missing table needs no clearing; any other failure is shown as an error.
                if (DB.exitsTable(AppDBRouteEnum.EPBS.getDbRoute(), table)) {
                    plugin.getView().showErrorNotification(e.getMessage());
                } else {
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("表不存在，无需清数。", "IntegratedModeDesignPlugin_14", "epm-epml-formplugin", new Object[0]));
                }
                // The failure entry is logged in both branches, including when the table did not
                // exist and the user saw a success notice.
                OperationLogUtil.writeLog(APP_ID, "epdm_integrated_mode", OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteFailWithNumber(table));
            }
        });
    }

}
