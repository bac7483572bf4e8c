/*
 * Builds a script-load flow node whose script submits the ETL task to a submitDITask microservice
 * chosen by the task's target app. The node has a 300-second timeout and a batch size of 2. Its
 * input is the default aggregation model resource id as a string, and its output is "0". The
 * generated script collects the task number, the stream's batch id and each configured parameter
 * into a params object, then returns a NOP result.
 */
package kd.epm.epdm.business.etl.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptLoad;

public class ScriptLoadStep implements FlowStepInterface {

    @Override
    public Node genStepNode(DynamicObject etlTaskInfo) {
        ScriptLoad scriptLoad = new ScriptLoad(CatalogEnum.ScriptLoad);
        NodeUtil.setDataBase(scriptLoad, etlTaskInfo);
        scriptLoad.setTimeout(300);//默认300秒超时
        scriptLoad.setBatchSize(2);
        scriptLoad.setScriptTitle(ResManager.loadKDString("EPM脚本加载", "ScriptLoadStep_2", "epm-epml-business"));
        scriptLoad.setScript(genCallDiScript(etlTaskInfo));
        scriptLoad.setInput(D.s(EPDMETLTaskHelper.getDefaultAggrModelResId()));
        scriptLoad.setOutput("0");
        return scriptLoad;
    }

    /**
     * 生成调用数据集成的脚本
     */
    private String genCallDiScript(DynamicObject etlTaskInfo) {
        String taskNumber = etlTaskInfo.getString("number");
        StringBuilder sbd = new StringBuilder();
        // The task number goes in verbatim between quotes, e.g. number T01 gives var
        // params={"number":"T01","batchNo":$stream.stream_id.
        sbd.append("var params={").append("\"number\":").append("\"").append(taskNumber).append("\"").append(",\"batchNo\":$stream.stream_id");
        DynamicObjectCollection paramEntries = etlTaskInfo.getDynamicObjectCollection("params");
        if (paramEntries != null && !paramEntries.isEmpty()) {
            for (DynamicObject param : paramEntries) {
                String paramNumber = param.getString("param_number");
                if (StringUtils.isNotEmpty(paramNumber)) {
                    // Each non-empty parameter P adds ,"P":$stream.params.P, whose value is
                    // resolved from the stream when the script runs.
                    sbd.append(",\"").append(paramNumber).append("\":$stream.params.").append(paramNumber);
                }
            }
        }
        sbd.append("};").append("\n");

        // The app match ignores case; a target matching none of the three apps falls through to
        // the epdm EtlTaskMsService.
        if (AppTypeEnum.EMR.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"epm\", \"emr\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else if (AppTypeEnum.CM.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"fi\", \"bcm\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else if (AppTypeEnum.BGMD.getAppNum().equalsIgnoreCase(etlTaskInfo.getString("apptar"))) {
            sbd.append("invokeMicroService2(\"epm\", \"eb\", \"EpbsBizCommonMsService\", \"submitDITask\", [params], null);").append("\n");
        } else {
            sbd.append("invokeMicroService2(\"epm\", \"epdm\", \"EtlTaskMsService\", \"submitDITask\", [params], null);").append("\n");
        }
        sbd.append("return {\"id\":0,\"type\":\"NOP\"};");
        return sbd.toString();
    }

}
