/*
 * Reconfigures and starts an ETL task, and records each start as a running-status record.
 * setRunningParams checks the config and the task's status, then rewrites the task's params entry
 * from the config through setEntry and toMapParam. It starts the task with
 * IscxService.startWithParam and, when a positive deploy id comes back, writes a record through
 * saveRunningStatus. Results come back as a RunningStatus code: 500 for missing input, a missing
 * task or any exception, and 400 for a task whose state forbids changes.
 */
package kd.epm.epdm.business.etl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.RunningStatus;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EtlRunningConfigService {

    /**
     * Comma-separated column paths of the task's params entry, each prefixed with the entry name.
     */
    public static final String paramFields="params.id,params.param_number,params.param_name,params.param_type,params.param_value,params.param_desc,params.ismultiple,params.param_var_basedata,params.ispresetparam,params.param_refshow,params.param_refdata,params.param_reftype";

    /**
     * 设置运行参数并启动任务
     */
    public RunningStatus setRunningParams(RunningConfig conf){
        // Both checks run before anything is loaded; a task id of 0 counts as absent.
        if(null==conf) {
            return RunningStatus.build(500,null)
                    .setMessage(ResManager.loadKDString("运行配置参数不能为空。", "EtlRunningConfigService_1", "epm-epml-business", new Object[0]));
        }
        if(0L==conf.getTaskId()){
            return RunningStatus.build(500,null)
                    .setMessage(ResManager.loadKDString("运行配置参数“任务ID”不能为空。", "EtlRunningConfigService_2", "epm-epml-business", new Object[0]));
        }

        try {
            // 2. 保存参数,调用参数
            QFilter filter = new QFilter("id","=",conf.getTaskId());
            DynamicObject update = BusinessDataServiceHelper.loadSingle("epdm_etl_task", new QFilter[]{filter});


            if(null==update){
                String message = String.format(ResManager.loadKDString("ID为%1$s任务不存在。", "EtlRunningConfigService_3", "epm-epml-business", new Object[0]),conf.getTaskId());
                return RunningStatus.build(500,null)
                        .setMessage(message);
            }

            // Only Deployed or Stopped tasks may be reconfigured. The empty branch lets those two
            // through, and every other status returns 400 naming the status.
            String status = update.getString("status");

            if(ETLStatusEnum.Deployed.getNumber().equals(status)
                    || ETLStatusEnum.Stopped.getNumber().equals(status)  ){
                //重新配置中
            }else {
                String message = String.format(ResManager.loadKDString("任务状态为%1$s不可修改。", "EtlRunningConfigService_4", "epm-epml-business", new Object[0]),ETLStatusEnum.getName(status));
                return RunningStatus.build(400,null)
                        .setMessage(message);
            }

            // Rewrites the loaded task's params entry in memory before the task object is handed
            // to startWithParam.
            setEntry("params",update,conf);

            IscxService iscxService = new IscxService();



            long id = update.getLong("id");
            Map<String,Object> inputParams=new HashMap<>(16);
            // inputParams is passed as an empty map. The running-status record is written only for
            // a positive deploy id, but a ToBeRunning success carrying the returned id is sent
            // back whatever that id is.
            long deployId = iscxService.startWithParam(update,inputParams);
            if(deployId>0){
                saveRunningStatus(id,deployId,conf.getParams(),conf.getRemark());
            }

            return RunningStatus.buildSuccess(ETLStatusEnum.ToBeRunning,deployId);
        }catch (Exception e) {
            return RunningStatus.build(500,null,e.getMessage());
        }
    }

    /**
     * Creates a new epdm_etl_running_status record on each call. It is marked Running, stamped
     * with the current time, and has the current user as creator and modifier; it stores the
     * params serialized as JSON along with the remark.
     */
    public void saveRunningStatus(long taskId,long deployId,List<RunningConfig.Param> params,String remark){
        DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        oState.set("task",taskId);
        oState.set("deployid",deployId);
        oState.set("status",ETLStatusEnum.Running.getNumber());
        oState.set("createtime", new Date());
        oState.set("creater", UserUtils.getUserId());
        oState.set("modifier", UserUtils.getUserId());
        oState.set("runningparam", JSONUtils.toJson(params));
        oState.set("remark",  remark);
        SaveServiceHelper.save(new DynamicObject[]{oState});
    }

    /**
     * 用新的运行参数重建分录
     */
    private DynamicObjectCollection setEntry(String entryId, DynamicObject update,RunningConfig conf){
        // Builds one replacement row per existing row, in the same order. A row whose param_number
        // matches a config param takes number, name, type, value and desc from the config, and
        // keeps ismultiple and param_var_basedata from the old row. A row with no match is
        // replaced by a new row with no values set, and config params with no matching row are not
        // added.
        DynamicObjectCollection dynamicObjectCollection = update.getDynamicObjectCollection(entryId);
        List<DynamicObject> tmpList=new ArrayList<>(8);
        Map<String, RunningConfig.Param> paramMap = toMapParam(conf);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {

            DynamicObject sub = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            String number = dynamicObject.getString("param_number");
            if(paramMap.containsKey(number)){
                sub.set("param_number",paramMap.get(number).getNumber());
                sub.set("param_name",paramMap.get(number).getName());
                sub.set("param_type",paramMap.get(number).getType());
                sub.set("param_value",paramMap.get(number).getValue());
                sub.set("param_desc",paramMap.get(number).getDesc());

                sub.set("ismultiple",dynamicObject.getString("ismultiple"));
                sub.set("param_var_basedata",dynamicObject.getDynamicObject("param_var_basedata"));
            }
            tmpList.add(sub);
        }

        // Clearing and refilling the same collection keeps it attached to update, so the loaded
        // task carries the new rows.
        dynamicObjectCollection.clear();
        dynamicObjectCollection.addAll(tmpList);
        return dynamicObjectCollection;
    }

    /**
     * Indexes the config params by number; when numbers repeat, the last param wins. A null config
     * or null param list gives an empty map, so setEntry then finds no matches.
     */
    private Map<String, RunningConfig.Param> toMapParam(RunningConfig conf){
        Map<String, RunningConfig.Param> rs=new HashMap<>(16);
        if(null==conf || null==conf.getParams()){
            return rs;
        }
        conf.getParams().forEach(p->{
            rs.put(p.getNumber(),p);
        });

        return rs;
    }
}
