/*
 * Turns an ETL task record into a streamx data-flow request and drives that flow remotely (deploy,
 * start, enable, disable, terminate, retry, state). It also records the run status that comes back
 * through callback. buildRequest loads the task and appends generated script snippets to it in
 * memory. setDataFlow then assembles start, query, mapping, script, load and optional grouping
 * nodes, keyed by the FlowType's node names, before sorting them by input and output. All remote
 * calls go through DispatchServiceHelper to the cloudId/appId pair, except the metadata sync. The
 * MQ publisher that buildRequest creates when missing carries run events whose keys match what
 * callback and create read.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.helper.EtlMappingHelper;
import kd.epm.epdm.business.etl.service.EntityConvertToScriptService;
import kd.epm.epdm.business.etl.service.TransferScriptService;
import kd.epm.epdm.business.etl.step.ClearDataScriptLoadStep;
import kd.epm.epdm.business.etl.step.GroupingAggrStep;
import kd.epm.epdm.business.etl.step.MappingStep;
import kd.epm.epdm.business.etl.step.ScriptLoadStep;
import kd.epm.epdm.business.etl.vo.iscx.ConnectorItem;
import kd.epm.epdm.business.etl.vo.iscx.DataFlow;
import kd.epm.epdm.business.etl.vo.iscx.IscxRequest;
import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.Param;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.field.ScriptModelOutputField;
import kd.epm.epdm.business.etl.vo.iscx.field.WebapiDepends;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;
import kd.epm.epdm.business.etl.vo.iscx.flow.DataLoadType;
import kd.epm.epdm.business.etl.vo.iscx.flow.EventModel;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.business.etl.vo.iscx.node.DataQuery;
import kd.epm.epdm.business.etl.vo.iscx.node.EntityAction;
import kd.epm.epdm.business.etl.vo.iscx.node.EventModelNode;
import kd.epm.epdm.business.etl.vo.iscx.node.FieldMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.InputParam;
import kd.epm.epdm.business.etl.vo.iscx.node.Manual;
import kd.epm.epdm.business.etl.vo.iscx.node.Node;
import kd.epm.epdm.business.etl.vo.iscx.node.NodeUtil;
import kd.epm.epdm.business.etl.vo.iscx.node.Notice;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptMapping;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptMappingX;
import kd.epm.epdm.business.etl.vo.iscx.node.ScriptQuery;
import kd.epm.epdm.business.etl.vo.iscx.node.StatusCallback;
import kd.epm.epdm.business.etl.vo.iscx.node.TableAction;
import kd.epm.epdm.business.etl.vo.iscx.node.Timer;
import kd.epm.epdm.common.enums.DataModelEntityDataTypeEnum;
import kd.epm.epdm.common.enums.DataModelEntityOpeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 调用isc streamx服务
 * 1、打包采集任务json
 * 2、调用isc接口
 * 3、执行采集任务
 * 4、获取采集状态
 */
public class IscxService {

    private static final Log log = LogFactory.getLog(IscxService.class);
    /**
     * Used both as the MQ publisher id (parsed to a long in newMqPublisher and initMqPublisher)
     * and as the start and end notice queue of each request; the topic constant holds the same
     * string.
     */
    private static final String EPM_ETL_QUEUE = "1959480839792249856";
    private static final String EPM_ETL_TOPIC_ID = "1959480839792249856";
    //the number of trigger has format: EPM_[number]
    public static String getTrigger(String number) {
        // Adding the prefix only when it is absent makes the call idempotent: "X1" becomes
        // NUMBER_PRE + "X1", and passing that result in again returns it unchanged.
        if (number.startsWith(NodeUtil.NUMBER_PRE)) {
            return number;
        }
        return NodeUtil.NUMBER_PRE + number;
    }
    /**
     * Service that builds streamx resources; deploy and the static model helpers call it, while
     * run control goes to remoteIscDataFlowService.
     */
    private static final String remoteIscxMsService = "IscResourceBuildService";  //用于构建streamx model等资源
    private final String remoteIscDataFlowService = "IscDataFlowService";
    /**
     * Together with appId, the target of each dispatch made through invokeBizService and the
     * static table, entity and struct model helpers.
     */
    private static final String cloudId = "isc";  //目前streamx部署在isc
    private static final String appId = "iscx";

    //定义ISC的执行状态同步执行状态的对应关系
    private static final Map<String, ETLStatusEnum> STATUS_MAP = new HashMap<>(16);

    static {
        // Codes not listed here fall back to Error through getOrDefault in update and create; F
        // and U also map to Error explicitly.
        STATUS_MAP.put("R", ETLStatusEnum.Running);
        STATUS_MAP.put("F", ETLStatusEnum.Error);
        STATUS_MAP.put("S", ETLStatusEnum.RUN_COMPLETE);
        STATUS_MAP.put("X", ETLStatusEnum.Stopped);
        STATUS_MAP.put("U", ETLStatusEnum.Error);
    }

    /**
     * 接收 streamx 回调的响应，更新任务状态
     * @param req
     */
    public Map<String,Object> callback(Map<String,Object> req){
        // The response starts as code 500 with an empty message and becomes 200 only when
        // stream_id is present and the update or insert finishes, so a request without stream_id
        // returns 500 without touching any record.
        log.info("IscxService callback req:"+ JSONUtils.toJson(req));
        Map<String,Object> res = new HashMap<>(2);
        res.put("message","");
        res.put("code",500);
        String opDesc = null != req ? JSON.toJSONString(req) : "{}";
        try{
            if(null != req && null != req.get("stream_id")){
                // stream_id identifies the deployed stream and is matched against the deployid
                // reference of existing status rows.
                long procInstId = LongUtil.toLong(req.get("stream_id").toString());
                //查询当前的pro_Inst_id是否已经存在
                QFilter filter = new QFilter("deployid", "=", procInstId);
                // Every property of the status entity is selected, so the object later saved by
                // update carries all its fields.
                Map<String, String> propertyToAlias = MetadataUtil.getAllProperties("epdm_etl_running_status");
                DynamicObject[] load = BusinessDataServiceHelper.load("epdm_etl_running_status", String.join(",", propertyToAlias.keySet()), new QFilter[]{filter});
                DynamicObject obj = null;
                // Only the first matching row is used, and it counts as existing only when it also
                // references a task; otherwise create inserts a new row built from the request.
                if(load.length > 0 && (null != (obj = load[0])) && null != obj.getDynamicObject("task")){
                    update(req, obj);
                    opDesc+=" - update";
                } else {
                    //没查询到，需要执行插入
                    create(req);
                    opDesc+=" - create";
                }
                res.put("code",200);
                if(null != obj){
                    opDesc+=(" - "+procInstId);
                }
            }
        }catch (Exception e){
            // Any failure from loading, update or create is logged and its message returned under
            // code 500 instead of being thrown, so the caller still receives a response map.
            log.error("IscxService callback error:",e);
            res.put("message",e.getMessage());
            opDesc+=(" - "+e.getMessage());
        }
        return res;
    }

    //更新任务状态
    public void update(Map<String,Object> req, DynamicObject obj) throws JsonProcessingException {
        // Closes the run: endtime becomes now and runtime is the time elapsed since createtime,
        // e.g. a row created 90000 ms ago gets EtlUtil.formatDuring(90000).
        obj.set("endtime",new Date());
        Date created = obj.getDate("createtime");
        long runtime = System.currentTimeMillis() - created.getTime();
        obj.set("runtime",EtlUtil.formatDuring(runtime));
        // status holds the mapped ETL status number, while state keeps the finer state from
        // transferToEpmState; that call reads obj's current state before the next set overwrites
        // it.
        obj.set("status",STATUS_MAP.getOrDefault((String) req.get("state"),ETLStatusEnum.Error).getNumber());
        obj.set("state",transferToEpmState(D.s(req.get("state")),obj));
        ObjectMapper mapper = new ObjectMapper();
        // The whole callback payload is stored as JSON text in statustext_tag.
        obj.set("statustext_tag",mapper.writeValueAsString(req));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public String transferToEpmState(String iscState, DynamicObject obj){
        // Passes the ISC state through unchanged except for RUN_S on tasks with a multi-source
        // target, a member map or an entries target, the same three cases for which setDataFlow
        // adds grouping-aggregation and script-load nodes.
        String epmState = iscState;
        if(ETLStatusEnum.RUN_S.getNumber().equals(iscState)){
            //反查任务信息，判断是否是合并结果表、维度成员映射、分录映射
            Object taskId = IDataModelUtils.getEntityValue(obj,"task","id");
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
            if(EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
                //已是RUN_S或RUN_F时保留原状态，否则置为RUN_S1
                epmState = obj.getString("state");
                // Example: a row whose state is already RUN_F keeps RUN_F, and a new row with no
                // state gets RUN_S1, so a success signal alone does not set RUN_S for such a task
                // here.
                if (!ETLStatusEnum.RUN_S.getNumber().equals(epmState) && !ETLStatusEnum.RUN_F.getNumber().equals(epmState)) {
                    epmState = ETLStatusEnum.RUN_S1.getNumber();
                }
            }
        }
        // The result is cached under "epdm_etl_running_status:" plus the deployid id, with 3600 as
        // the timeout argument, on each call including pass-through states, so deployid must be
        // set on obj before this runs.
        Object batchNo = IDataModelUtils.getEntityValue(obj,"deployid","id");
        AppCacheServiceHelper.put("epdm_etl_running_status:" + batchNo,epmState,3600);
        return epmState;
    }

    public void create(Map<String,Object> req) throws JsonProcessingException {
        //构建对象
        DynamicObject oState = BusinessDataServiceHelper.newDynamicObject("epdm_etl_running_status");
        oState.set("task",LongUtil.toLong(req.get("trigger_id").toString()));
        oState.set("deployid",BusinessDataServiceHelper.loadSingle(D.l(req.get("stream_id")), "iscx_data_stream"));
        Date date = new Date();
        // createtime and endtime share one Date and runtime starts at zero, since the row is
        // created at the moment the callback arrives.
        oState.set("createtime",date);
        oState.set("endtime",date);
        oState.set("runtime",EtlUtil.formatDuring(0L));
        oState.set("status",STATUS_MAP.getOrDefault((String) req.get("state"),ETLStatusEnum.Error).getNumber());
        oState.set("state",transferToEpmState(D.s(req.get("state")),oState));
        ObjectMapper mapper = new ObjectMapper();
        oState.set("statustext_tag",mapper.writeValueAsString(req));
        oState.set("creater", UserUtils.getUserId());
        oState.set("modifier",UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{oState});
    }

    /**
     * 部署>start
     * @param taskId
     * @return
     * @throws JsonProcessingException
     */
    public Map<String,Object> deploy(long taskId, FlowType flowType) throws JsonProcessingException {
        // The request object is written to JSON and read back as a plain Map, so the remote
        // service receives only maps, lists and scalars rather than the request classes; the same
        // map is logged.
        ObjectMapper mapper = new ObjectMapper();
        IscxRequest request = buildRequest(taskId, flowType);
        String json = mapper.writeValueAsString(request);
        Map<String,Object> req = mapper.readValue(json, new TypeReference<Map<String,Object>>(){});
        log.info("buildIscxDataTrigger req:"+JSONUtils.toString(req));

        //调用iscx的构建触发器服务
        return invokeBizService(remoteIscxMsService, "buildIscxDataTrigger", req);
    }

    /**
     * 部署>stop
     * @param procInstId
     */
    public void tryTerminate(long procInstId) {
        // procInstId is passed straight to the data-flow service; no local status row changes
        // here.
        invokeBizService(remoteIscDataFlowService, "tryTerminate",procInstId);
    }

    /**
     * 部署>启动
     * @param taskId
     */
    public void enable(long taskId) {
        // Returns quietly when the task cannot be loaded, because getTriggerNumber then yields
        // null.
        String triggerNumber = getTriggerNumber(taskId);
        if (StringUtils.isEmpty(triggerNumber)) {
            return;
        }
        //触发器存在才执行enable
        if (QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter[]{new QFilter("number", "=", triggerNumber)})) {
            invokeBizService(remoteIscDataFlowService, "enable", triggerNumber);
        }
    }

    /**
     * 部署>暂停
     * @param taskId
     */
    public void disable(long taskId) {
        String triggerNumber = getTriggerNumber(taskId);
        if(StringUtils.isEmpty(triggerNumber)){
            return;
        }
        //查询当前的是否是启动状态，如果是则执行disable
        DynamicObject triggerDy = QueryServiceHelper.queryOne("iscx_data_flow_trigger", "enable", new QFilter[]{new QFilter("number", "=", triggerNumber)});
        // A trigger that is missing or already disabled is left alone, so calling disable twice
        // sends only one remote request.
        if (triggerDy != null && triggerDy.getBoolean("enable")) {
            invokeBizService(remoteIscDataFlowService, "disable", triggerNumber);
        }
    }

    /**
     * Makes up to retry attempts, 300 ms apart, and rethrows the last failure as KDBizException;
     * e.g. retry 3 tries at counts 3, 2 and 1 and throws when the attempt at 1 fails. A retry of
     * zero or less makes no attempt and returns.
     */
    public void disableAnyway(long taskId, int retry) {
        //disable失败时重试
        while(retry>0){
            try{
                disable(taskId);
                return;
            }catch(Exception e){
                log.warn("[ISCX]"+e.getMessage());
                if(retry < 2){//最后一次仍然失败，抛出异常
                    throw new KDBizException(e.getMessage());
                }else{//否则300ms后继续...
                    try {
                        Thread.sleep(300L);
                        retry--;
                    }catch (Exception ex){
                        // A failed or interrupted sleep ends the retries at once, with the sleep's
                        // own message.
                        throw new KDBizException(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 部署>选择参数->开始采集
     * @param taskId long
     */
    public long start(long taskId) {
        // A missing task yields 0 instead of an exception; otherwise the run starts with an empty
        // override map, so each parameter uses its stored param_value.
        DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return 0;
        }
        return startWithParam(taskInfo, new HashMap<>(8));
    }



    public long startWithParam(DynamicObject taskInfo, Map<String, Object> inputParams) {
        // Builds the runtime parameters in two passes. Task parameters come first, with
        // base-data-bound ones set aside by base data id. Filter rows then combine those set-aside
        // values into *_in lists. The map is sent with the trigger number to the remote start,
        // whose result is returned.
        Map<String, Object> params = new HashMap<>(16);
        DynamicObjectCollection paramObjects = taskInfo.getDynamicObjectCollection("params");
        Map<Long,Object> varBaseDataMap = new HashMap<>(8);
        for (DynamicObject row : paramObjects) {
            String paramNumber = row.getString("param_number");
            Object paramValue ;

            // A caller-supplied value wins over the stored one when its key equals param_number
            // exactly; keys in inputParams that match no row are ignored.
            if(inputParams.containsKey(paramNumber)){
                paramValue = inputParams.get(paramNumber);
            }else{
                paramValue = row.get("param_value");
            }

            DynamicObject varBaseData = row.getDynamicObject("param_var_basedata");
            // 脚本是基于参数名称进行查询，如果对值有处理，需要把处理后的值赋给参数名
            if (varBaseData != null && !EPDMETLTaskHelper.isScriptQuery(taskInfo) && !EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                // 记录base data对应的参数值
                varBaseDataMap.put(varBaseData.getLong("id"), paramValue);
                // These values reach params only through the filter pass below; a base data value
                // that no filter row refers to is dropped.
                continue;
            }
            // Comma-separated values become a list, e.g. "A,B" becomes ["A","B"], and a value
            // without commas becomes a one-element list.
            if (paramNumber.endsWith("_in") || paramNumber.endsWith("_not_in")) {
                //currency_in, period_in , org_in
                List<String> paramList = Lists.newArrayList(paramValue.toString().split(","));
                if (EPDMETLTaskHelper.isMultiDsSrc(taskInfo) && !EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                    // The second test is needed because a name such as "org_not_in" also ends with
                    // "_in"; such a name is handled by the next branch instead.
                    if (paramNumber.endsWith("_in") && !paramNumber.endsWith("_not_in")) {
                        // For script-interface sources the suffix is removed, so "period_in" is
                        // sent as "period" with its list.
                        paramNumber = paramNumber.substring(0, paramNumber.length() - "_in".length());
                    } else if (paramNumber.endsWith("_not_in")) {
                        paramNumber = paramNumber.substring(0, paramNumber.length() - "_not_in".length());
                    }
                }
                // getParamValue may replace target members with their pre-mapping source members
                // when the task maps members.
                params.put(paramNumber, getParamValue(taskInfo,paramNumber,paramList));
            } else {
                // 脚本接口的字段需要去掉后缀_eq
                if (EPDMETLTaskHelper.isMultiDsSrc(taskInfo) && !EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                    // Example: "org_eq" is sent as "org".
                    paramNumber = paramNumber.replace("_eq", "");
                }
                params.put(paramNumber, paramValue);
            }
        }
        DynamicObjectCollection filters = taskInfo.getDynamicObjectCollection("filters");
        //处理过滤的base data
        for(DynamicObject row: filters){
            DynamicObjectCollection vars = row.getDynamicObjectCollection("vars_basedata");
            // Filter rows without base data variables are skipped.
            if(vars.isEmpty()){
                continue;
            }
            //获取基础数据的值，并且处理为集合
            List<List<String>> lists = new ArrayList<>(10);
            for(DynamicObject var: vars){
                // Each variable's value is looked up by its base data id in varBaseDataMap;
                // variables with no recorded or empty value are left out of the product rather
                // than emptying it.
                String varValue = D.s(varBaseDataMap.get(var.getLong("fbasedataid_id")));
                if(StringUtils.isNotEmpty(varValue)){
                    lists.add(Lists.newArrayList(varValue.split(",")));
                }
            }
            //将基础数据的值进行笛卡尔积
            List<String> srcValueList = cartesianProduct(lists);
            String paramNumber = row.getString("filter_column");
            // The trailing underscore lets getParamValue strip back to the filter column:
            // "org.number" + "_" has its last segment removed and is compared as "org.number".
            List<String> resultList = getParamValue(taskInfo,paramNumber+"_",srcValueList);
            //a.b -> a_b_in
            params.put( paramNumber.replace(".", "_") + "_in", resultList);
        }
        String number = getTriggerNumber(taskInfo);
        try {
            log.info("IscxService startWithParam number:" + number + " params:" + JSONUtils.toString(params));
            // A KDBizException from the remote start passes through with its own message; any
            // other exception is logged and replaced by a localized parameter-input error.
            return invokeBizService(remoteIscDataFlowService, "start", number, params);
        }catch (Exception e){
            if(e instanceof KDBizException){
                throw e;
            }
            log.error("IscxService startWithParam error:", e);
            throw new KDBizException(ResManager.loadKDString("参数输入错误，请修正后再执行数据采集。", "IscxService_1", "epm-epml-business"));
        }
    }

    /**
     * 笛卡尔积
     * @param lists
     * @return
     */
    public List<String> cartesianProduct(List<List<String>> lists) {
        // Folds the lists left to right from [""], appending each item of the next list to each
        // prefix so far: [["a","b"],["1","2"]] gives ["a1","a2","b1","b2"]. An empty input returns
        // [""], and any empty inner list makes the result empty.
        return lists.stream()
                .reduce(Collections.singletonList(""),
                        (acc, list) -> acc.stream()
                                .flatMap(seq -> list.stream().map(item -> seq + item))
                                .collect(Collectors.toList()));
    }

    /**
     * 通过参数number查询维度成员映射关系，取映射前的成员作为参数值
     *
     * @param taskInfo 任务
     * @param paramNumber 参数编码
     * @param paramList 参数值
     * @return
     */
    private List<String> getParamValue(DynamicObject taskInfo,String paramNumber,List<String> paramList) {
        // Only tasks with a multi-source target or an EMR relation target translate values; all
        // others get paramList back unchanged.
        if (!EPDMETLTaskHelper.isMultiDsTarget(taskInfo) && !EPDMETLTaskHelper.isEmrRelationTarget(taskInfo)) {
            return paramList;
        }
        // The names of the mapping entries, the source-column field and the member-map field are
        // resolved per task through EtlMappingHelper before the mapping rows are read.
        String mappingEntriesName = EtlMappingHelper.getTarMappingEntriesName(taskInfo);
        String srcColumnName = EtlMappingHelper.getTarMappingField(taskInfo, "src_column");
        String memberMapName = EtlMappingHelper.getTarMappingField(taskInfo, "membermap");
        DynamicObjectCollection mappingEntry = taskInfo.getDynamicObjectCollection(mappingEntriesName);
        String fieldNumber = paramNumber;
        // The last "_"-separated segment is treated as the operator suffix, so "period_in" is
        // compared as "period"; a name with no underscore, or only a leading one, is used whole.
        int index = paramNumber.lastIndexOf("_");
        if (index > 0) {
            fieldNumber = paramNumber.substring(0, index);
        }
        // 多库切换需要转换字段名
        if (EtlMappingHelper.isChangeMidView(taskInfo)) {
            fieldNumber = EPDMETLTaskHelper.getMidTableFieldName(taskInfo.getLong("id"), fieldNumber);
        }
        Set<String> srcValueSet = new HashSet<>(16);
        for (DynamicObject mapping : mappingEntry) {
            String srcColumn = mapping.getString(srcColumnName);
            if (StringUtils.isEmpty(srcColumn)) {
                continue;
            }
            // 字段名可能带.，同时按原名和.替换为_后的名称比较
            String srcColumn2 = srcColumn.replace(".","_");
            // Example: a source column "org.number" matches fieldNumber "org_number" through its
            // underscore form; both comparisons ignore case.
            if(!srcColumn.equalsIgnoreCase(fieldNumber) && !srcColumn2.equalsIgnoreCase(fieldNumber)){
                continue;
            }
            DynamicObject member = mapping.getDynamicObject(memberMapName);
            if (member == null) {
                continue;
            }
            // 获取成员映射前后的详单
            List<Long> rangeIdList = DIMemberMapHelper.get().querySrcRangesIds(member.getLong("id"), null, null);
            List<DynamicObject> groupMapList = DIMemberMapHelper.get().loadGroupmap(rangeIdList);
            // Mapping rows without group map details are skipped; values from all matching rows
            // are collected into one set.
            if (CollectionUtils.isEmpty(groupMapList)) {
                continue;
            }
            for (DynamicObject m : groupMapList) {
                srcValueSet.addAll(getMappingSrcValues(m,paramList));
            }
        }
        // Returns the source members in HashSet order with duplicates removed; when no mapping
        // applied, the original target values are returned so the filter keeps its values.
        if (!srcValueSet.isEmpty()) {
            return Lists.newArrayList(srcValueSet);
        }
        return  paramList;
    }

    /**
     * 获取映射前的成员编码
     * @param member 维度成员映射明细
     * @return
     */
    public Set<String> getMappingSrcValues( DynamicObject member,List<String> paramList){
        // A detail row's target side is reduced to one string by concatenating each tarmembnumber;
        // with a single target entry "T1" that is just "T1", and it must appear in paramList for
        // the row's source members to be returned.
        Set<String> srcValueSet = new HashSet<>(16);
        StringBuilder tarNumber =  new StringBuilder();
        for(DynamicObject tarMapEntry : member.getDynamicObjectCollection("isgrouptargmapentry")){
            tarNumber.append(tarMapEntry.getString("tarmembnumber"));
        }
        // 仅当当前参数对应当前成员，参数对应的所有映射前成员才被纳入
        if(!paramList.contains(tarNumber.toString())){
            return srcValueSet;
        }
        // Blank source member numbers are skipped; the set stays empty when the target did not
        // match.
        for(DynamicObject src : member.getDynamicObjectCollection("isgroupsrcmapentry")){
            String srcMemNumber = src.getString("srcmembnumber");
            if(StringUtils.isEmpty(srcMemNumber)){
                continue;
            }
            srcValueSet.add(srcMemNumber);
        }
        return srcValueSet;
    }

    /**
     * 部署>查询
     * @param procInstId long
     */
    public Map<String,Object> getState(long procInstId) {
        // Returns the data-flow service's state map for the process instance as it is.
        return invokeBizService(remoteIscDataFlowService, "getState",procInstId);
    }

    /**
     * 部署>重跑
     * @param procInstId long
     *
     */
    public boolean retry(long procInstId) {
        // The boolean from the remote retry is returned unchanged.
        return invokeBizService(remoteIscDataFlowService, "retry",procInstId);
    }

    /**
     * The cast to T is unchecked, so the type is fixed by what the caller assigns; a mismatch
     * surfaces as ClassCastException where the result is used.
     */
    private <T> T invokeBizService(String serviceName, String methodName, Object... paras) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName,
                paras);
    }

    /**
     * Returns null when the task id loads nothing; enable and disable treat that as nothing to do.
     */
    private String getTriggerNumber(long taskId) {
        DynamicObject taskInfo = getTask(taskId);
        if (null == taskInfo) {
            return null;
        }
        return getTriggerNumber(taskInfo);
    }


    /**
     * Derives the trigger number from the task number through getTrigger.
     */
    private String getTriggerNumber(DynamicObject taskInfo) {
        String number = taskInfo.getString("number");
        return getTrigger(number);
    }

    //更新下发配置
    public void updateNotice(long id) {
        // Pushes a changed notice configuration into resources already built. It finds epm
        // resources matching the like pattern "%_" + notice number + "_%" and rewrites the
        // recipient, header and content entries in their details JSON.
        DynamicObject noticeObj = getDynamicObjectById(id, "epdm_etl_notice_send");
        if (null != noticeObj) {
            QFilter filter = new QFilter("number", "like", "%_" + noticeObj.getString("number") + "_%");
            filter.and(new QFilter("source_app","=","epm"));
            DynamicObject[] iscxResources = BusinessDataServiceHelper.load("iscx_resource", "id,number,name,details_tag", new QFilter[]{filter});
            if (null != iscxResources && iscxResources.length > 0) {
                for (DynamicObject res : iscxResources) {
                    String number = res.getString("number");
                    // Only resources whose number starts with the NodeUtil prefix are changed;
                    // other matches are passed to the update call below as they were loaded.
                    if (number.startsWith(NodeUtil.NUMBER_PRE)) {
                        JSONObject details = ModelUtils.getDataModelDetails(res);
                        details.put("ierp_user_list",noticeObj.getString("ierp_user_list"));
                        String json = noticeObj.getString("ierp_user_json");
                        // ierp_user_json is stored as parsed JSON when the text starts with "{" or
                        // "[", and as the raw string otherwise, null included.
                        if(null != json && json.startsWith("{")) {
                            details.put("ierp_user_json", EtlUtil.toJSONObject(json));
                        } else if(null != json && json.startsWith("[")){
                            details.put("ierp_user_json", EtlUtil.toJSONArray(json));
                        } else {
                            details.put("ierp_user_json", json);
                        }
                        details.put("ierp_user_expr",noticeObj.getString("ierp_user_expr"));
                        details.put("header",noticeObj.getString("header"));
                        details.put("content",noticeObj.getString("content"));
                        // The rewritten details are wrapped in parentheses before being stored in
                        // details_tag.
                        res.set("details_tag","(" + details.toJSONString() + ")");
                    }
                }
                SaveServiceHelper.update(iscxResources);
            }
        }
    }

    /**
     * 将epdm的ETL定义转换为iscx的任务流模型（包含触发器）
     *
     * @param taskId
     * @return
     */
    public IscxRequest buildRequest(long taskId, FlowType flowType) {
        //初始化mqpublisher
        initMqPublisher();
        // initMqPublisher runs first, so the publisher whose id equals the notice queue exists
        // before any request names it.
        DynamicObject taskInfo = getTask(taskId);
        //添加默认dataflow脚本描述、标题
        addDefaultScript(taskInfo);

        // addDefaultScript has already appended the generated snippets to default_script_tag on
        // this loaded object; setDataFlow later reads that field for the script mapping node.
        IscxRequest request = new IscxRequest();
        NodeUtil.setBase(request, taskInfo, false);
        //iscx的事件类型
        request.setEventType(flowType.getModel().getName());
        //最大并行线程数
        request.setMaxThreads(taskInfo.getInt("max_threads"));
        request.setWorkAreaSize(taskInfo.getInt("work_area_size"));
        //每同步xx条记录，记录同步数据点
        request.setCheckpoint(taskInfo.getInt("checkpoint"));
        request.setMaxRetryTimes(taskInfo.getInt("max_retry_times"));
        request.setRetryInterval(taskInfo.getString("retry_interval"));
        request.setLogLevel(taskInfo.getString("log_level"));
        // Start and end notices share one queue and topic, the id of the publisher that
        // initMqPublisher ensures.
        request.setStartNoticeMq(EPM_ETL_QUEUE);
        request.setEndNoticeMq(EPM_ETL_QUEUE);
        request.setStartMqTopic(EPM_ETL_TOPIC_ID);
        request.setEndMqTopic(EPM_ETL_TOPIC_ID);
        // 成功通知
        DynamicObject noticeObj = taskInfo.getDynamicObject("success_notice");
        if (null != noticeObj) {
            Notice successNotice = new Notice(CatalogEnum.NoticeSuccess);
            request.setSuccessNotice(successNotice);
            // The task's notice reference is reloaded by id from epdm_etl_notice_send, so
            // NodeUtil.setNotice gets the full configuration together with this request's number.
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"),"epdm_etl_notice_send");
            NodeUtil.setNotice(successNotice,noticeObj,request.getNumber());
        }
        //失败通知
        noticeObj = taskInfo.getDynamicObject("failed_notice");
        if (null != noticeObj) {
            Notice errorNotice = new Notice(CatalogEnum.NoticeError);
            request.setErrorNotice(errorNotice);
            noticeObj = getDynamicObjectById(noticeObj.getLong("id"),"epdm_etl_notice_send");
            NodeUtil.setNotice(errorNotice,noticeObj,request.getNumber());
        }
        //数据库链接引用，src\tar
        request.setConnectorRef(new HashMap<>(16));
        // The connector refs are the database link ids chosen by getLinkSrcItem and
        // getLinkTarItem, which can differ from the task's own links for multi-source tasks.
        request.getConnectorRef().put("src", getLinkSrcItem(taskInfo, "linksrc",  "src").getRef());
        request.getConnectorRef().put("tar", getLinkTarItem(taskInfo, "linktar", "tar").getRef());
        //状态回调，无需配置
        request.setCallback(new StatusCallback());
        //回调函数，用于iscx回调epdm
        request.setCallbackFunction(new HashMap<>(16));
        // The callback function is a fixed reference id, marked as referenced.
        request.getCallbackFunction().put("id", "1944899105729920000");
        request.getCallbackFunction().put("is_referenced", "true");
        //设置dataflow属性
        setDataFlow(request, taskInfo,flowType);
        return request;
    }

    public void addDefaultScript(DynamicObject taskInfo) {
        // Changes only the in-memory task. A blank script title becomes "default_script". Each
        // non-empty generated script is then appended to default_script_tag with ";" in a fixed
        // order: collect, batch number, system primary key, create time, result filter.
        String defaultScript = taskInfo.getString("default_script");
        if(StringUtils.isEmpty(defaultScript)){
            taskInfo.set("default_script","default_script");
        }
        //采集任务脚本
        String collectScript = TransferScriptService.get().collectTaskScript(taskInfo);
        if(StringUtils.isNotEmpty(collectScript)){
            taskInfo.set("default_script_tag",String.join(";",taskInfo.getString("default_script_tag"),collectScript));
        }

        //batch_no
        String batchNoScript = TransferScriptService.get().batchNoScript(taskInfo);

        if(StringUtils.isNotEmpty(batchNoScript)){
            taskInfo.set("default_script_tag",String.join(";",taskInfo.getString("default_script_tag"),batchNoScript));
        }
        //sysprimary
        String sysPrimaryScript = TransferScriptService.get().sysPrimaryScript(taskInfo);
        if(StringUtils.isNotEmpty(sysPrimaryScript)){
            taskInfo.set("default_script_tag",String.join(";",taskInfo.getString("default_script_tag"),sysPrimaryScript));
        }

        //createtime脚本

        String createTimeScript = TransferScriptService.get().createTimeScript(taskInfo);
        if(StringUtils.isNotEmpty(createTimeScript)){
            taskInfo.set("default_script_tag",String.join(";",taskInfo.getString("default_script_tag"),createTimeScript));
        }

        //过滤结果数据脚本
        String filterResultDataScript = TransferScriptService.get().filterResultDataScript(taskInfo);
        if(StringUtils.isNotEmpty(filterResultDataScript)){
            taskInfo.set("default_script_tag",String.join(";",taskInfo.getString("default_script_tag"),filterResultDataScript));
        }

    }



    private DynamicObject getTask(long id) {
        return getDynamicObjectById(id, "epdm_etl_task");
    }

    //获取数据对象
    private DynamicObject getDynamicObjectById(long id,String entityName){
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public void setDataFlow(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        // Builds the flow in three parts: connector items, then a connector setting per node-type
        // name that tells each node which side ($src or $tar) it uses, then the node map keyed by
        // the same FlowType names.
        DataFlow dataFlow = new DataFlow(CatalogEnum.FlowType);
        request.setDataFlow(dataFlow);
        //在dataflow上也增加基础信息
        NodeUtil.setBase(dataFlow,taskInfo,true);
        //连接器引用:源 + 目标
        dataFlow.setConnectorItems(new ArrayList<>());
        // Source first, then target, chosen by the same logic as the request's connector refs.
        setConnectorItems(dataFlow.getConnectorItems(), taskInfo);
        //设置各个节点的连接器
        Map<String, Map<String, String>> connSetting = new HashMap<>(16);
        dataFlow.setConnectorSetting(connSetting);
        connSetting.put(flowType.getModel().getName(), new HashMap<>(16));
        // The value is the connector item's number, which getLinkSrcItem and getLinkTarItem set to
        // their type argument, "src" or "tar".
        connSetting.get(flowType.getModel().getName()).put("$src", getLinkSrcItem(taskInfo,"linksrc","src").getNumber());
        //DataQuery中需要
        connSetting.put(flowType.getDataQueryType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getDataQueryType().getName()).put("$src", getLinkSrcItem(taskInfo,"linksrc","src").getNumber());
        //ScriptQuery中需要
        connSetting.put(flowType.getScriptQueryType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptQueryType().getName()).put("$src", getLinkSrcItem(taskInfo,"linksrc","src").getNumber());
        connSetting.put(flowType.getFieldMapping().getName(), new HashMap<>(16));
        connSetting.get(flowType.getFieldMapping().getName()).put("$src", getLinkSrcItem(taskInfo,"linksrc","src").getNumber());
        connSetting.get(flowType.getFieldMapping().getName()).put("$tar", getLinkTarItem(taskInfo,"linktar", "tar").getNumber());

        //清除数据的ScriptLoad中需要
        connSetting.put(flowType.getScriptLoadDelete().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptLoadDelete().getName()).put("$tar", getLinkTarItem(taskInfo,"linktar", "tar").getNumber());

        //ScriptLoad中需要
        connSetting.put(flowType.getScriptLoad().getName(), new HashMap<>(16));
        connSetting.get(flowType.getScriptLoad().getName()).put("$tar", getLinkTarItem(taskInfo,"linktar", "tar").getNumber());

        //batchscpt时，dataMapping使用批量脚本
        String scriptMappingName;
        // Batch-script tasks use the script-mapping name with an "X" suffix; the node added later
        // uses the same suffixed key, so setting and node stay paired.
        if(D.x(taskInfo.get("batchscpt"))){
            scriptMappingName = flowType.getScriptMapping().getName() + "X";
        } else{
            scriptMappingName = flowType.getScriptMapping().getName();
        }
        connSetting.put(scriptMappingName, new HashMap<>(16));
        //dataMapping中需要
        connSetting.get(scriptMappingName).put("$src", getLinkSrcItem(taskInfo,"linksrc","src").getNumber());
        connSetting.get(scriptMappingName).put("$tar", getLinkTarItem(taskInfo,"linktar", "tar").getNumber());
        //dataLoad中需要
        connSetting.put(flowType.getDataLoadType().getName(), new HashMap<>(16));
        connSetting.get(flowType.getDataLoadType().getName()).put("$tar", getLinkTarItem(taskInfo,"linktar", "tar").getNumber());

        dataFlow.setNodes(new HashMap<>(16));
        // Clearing tasks start from an empty parameter-echo query and add the clear-data script
        // load and the real query as separate nodes; other tasks nest the query inside the start
        // node.
        boolean needClearTableData = EPDMETLTaskHelper.isNeedClearTableData(taskInfo);

        if (needClearTableData) {
            //clear_scriptquery,空白查询
            dataFlow.getNodes().put(flowType.getModel().getName(), buildStartNodeEmptyScript(request, taskInfo, flowType));
            //clear_scriptload
            //清除数据
            dataFlow.getNodes().put(flowType.getScriptLoadDelete().getName(), new ClearDataScriptLoadStep().genStepNode(taskInfo));
            // Query choice, in order of precedence: script query, then a data query on a
            // multi-dimensional link for multi-source data-query tasks, then a plain data query;
            // buildStartNode uses the same order.
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                //脚本查询
                dataFlow.getNodes().put(flowType.getScriptQueryType().getName(), buildScriptQuery(request, taskInfo));
            }  else if (EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                dataFlow.getNodes().put(flowType.getDataQueryType().getName(), buildDataQueryMultiDbLink(request, taskInfo));
            }   else {
                dataFlow.getNodes().put(flowType.getDataQueryType().getName(), buildDataQuery(request, taskInfo));
            }
        } else {
            dataFlow.getNodes().put(flowType.getModel().getName(), buildStartNode(request, taskInfo, flowType));
        }
        //查询实体需追加scriptQuery
        if(EPDMETLTaskHelper.isEntitySearchAndNeedAddScript(taskInfo)){
            // Entity-search tasks get an extra script query that reads and writes the source data
            // model, stored under the script-query name.
            dataFlow.getNodes().put(flowType.getScriptQueryType().getName(), buildScriptQueryAfterEntityQuery(taskInfo));
        }
        //无论何种任务，均包含 字段映射
        Node fieldMapping = new MappingStep().genStepNode(taskInfo);
        if(isNeedConvertEntity(taskInfo)) {
            ((FieldMapping) fieldMapping).setOutput(String.valueOf(getRefEntityId(taskInfo)));
        }
        dataFlow.getNodes().put(flowType.getFieldMapping().getName(), fieldMapping);

        //无论何种任务，均需要 数据处理，批量脚本与全量脚本使用不同节点
        if(D.x(taskInfo.get("batchscpt"))){
            //BatchScriptMapping/dataMapping
            ScriptMappingX scriptMapping = new ScriptMappingX(CatalogEnum.DataMapping);
            // Batch mode reads the same title and script as full mode plus batchscpt_size; both
            // modes get the task timeout.
            dataFlow.getNodes().put(flowType.getScriptMapping().getName()+"X", scriptMapping);
            NodeUtil.setDataBase(scriptMapping,taskInfo);
            scriptMapping.setTimeout(taskInfo.getInt("timeout"));
            //批量脚本标题&批量脚本
            scriptMapping.setScriptTitle(taskInfo.getString("default_script"));
            scriptMapping.setScript(taskInfo.getString("default_script_tag"));
            scriptMapping.setBatchSize(taskInfo.getInt("batchscpt_size"));
        }else{
            //全量脚本处理
            ScriptMapping scriptMapping = new ScriptMapping(CatalogEnum.DataMapping);
            dataFlow.getNodes().put(flowType.getScriptMapping().getName(), scriptMapping);
            NodeUtil.setDataBase(scriptMapping,taskInfo);
            scriptMapping.setTimeout(taskInfo.getInt("timeout"));
            scriptMapping.setScriptTitle(taskInfo.getString("default_script"));
            scriptMapping.setScript(taskInfo.getString("default_script_tag"));
        }

        //dataLoad：需转换实体时使用EntityAction，否则按flowType选择
        if(isNeedConvertEntity(taskInfo)) {
            // Entity conversion takes priority over the flow type's own data-load choice; the
            // EntityAction input is the referenced entity id, so it reads what the field mapping
            // writes.
            EntityAction entityAction = getEntityAction(taskInfo);
            entityAction.setInput(String.valueOf(getRefEntityId(taskInfo)));
            dataFlow.getNodes().put(DataLoadType.EntityAction.getName(), entityAction);
        }
        else if(flowType.getDataLoadType().getName().equals( DataLoadType.TableAction.getName())){
            // Otherwise the flow type's data-load name selects a TableAction or an EntityAction;
            // any other name adds no load node.
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getTableAction(taskInfo));
        }
        else if(flowType.getDataLoadType().getName().equals( DataLoadType.EntityAction.getName())){
            dataFlow.getNodes().put(flowType.getDataLoadType().getName(), getEntityAction(taskInfo));
        }

        // 多源目标、维度成员映射或分录目标需要分组聚合与脚本加载节点
        if(EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
            // These nodes are added for the same three cases in which transferToEpmState holds a
            // successful run at RUN_S1.
            dataFlow.getNodes().put(flowType.getGroupingAggr().getName(), new GroupingAggrStep().genStepNode(taskInfo));
            dataFlow.getNodes().put(flowType.getScriptLoad().getName(), new ScriptLoadStep().genStepNode(taskInfo));
        }

        // For GL business-object sources that clear data, the script query's output definition is
        // saved as a struct model, and the field mapping plus a full-mode script mapping take
        // their input from its id. In batch mode the script mapping sits under the "X" key, so the
        // lookup finds nothing and only the field mapping is changed.
        if (needClearTableData && EPDMETLTaskHelper.isGlBizObjectSrc(taskInfo)) {
            Node node = (Node) dataFlow.getNodes().get(flowType.getScriptQueryType().getName());
            if (node instanceof ScriptQuery) {
                Map<String, Object> outputResult = ((ScriptQuery) node).getOutputResult();
                // The output map is round-tripped through JSON, so the struct model receives plain
                // maps instead of ScriptModelOutputField objects.
                String jsonString = SerializationUtils.toJsonString(outputResult);
                Map<String, Object> stringObjectMap = saveStructModel((Map<String, Object>) SerializationUtils.fromJsonString(jsonString, Map.class));
                // 覆盖scriptquery输出id，让dataflow后续节点的input指向结构化模型
                ((FieldMapping) fieldMapping).setInput(D.s(stringObjectMap.get("id")));
                Node _node = (Node) dataFlow.getNodes().get(flowType.getScriptMapping().getName());
                if (_node instanceof ScriptMapping) {
                    ((ScriptMapping) _node).setInput(D.s(stringObjectMap.get("id")));
                }
            }
        }
        //根据input和output自动排序
        dataFlow.sort();
    }

    //构建启动节点：手工或定时
    private EventModelNode buildStartNode(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        //手工执行
        if(EventModel.EventModelManual == flowType.getModel()){
            // Manual flows get a Manual node and all others a Timer carrying the task schedule;
            // either way the query node is nested inside the start node rather than added to the
            // node map.
            Manual manual = new Manual(CatalogEnum.EventModel);
            NodeUtil.setBase(manual,taskInfo,true);
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                manual.setScriptQuery(buildScriptQuery(request, taskInfo));
            } else if(EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)) {
                // 多库切换dataquery到多维库
                manual.setDataQuery(buildDataQueryMultiDbLink(request, taskInfo));
            }
            else {
                manual.setDataQuery(buildDataQuery(request, taskInfo));
            }
            return manual;
        } else{
            //定时执行
            Timer timer = new Timer(CatalogEnum.EventModel);
            NodeUtil.setBase(timer,taskInfo,true);
            if (EPDMETLTaskHelper.isScriptQuery(taskInfo)) {
                timer.setScriptQuery(buildScriptQuery(request, taskInfo));
            }
            else if(EPDMETLTaskHelper.isMultiDsSrcAndDataQuery(taskInfo)){
                // 多库切换dataquery到多维库
                timer.setDataQuery(buildDataQueryMultiDbLink(request, taskInfo));
            }
            else{
                timer.setDataQuery(buildDataQuery(request, taskInfo));
            }
            timer.setSchedule(taskInfo.getString("schedule"));
            return timer;
        }
    }

    //构建带空白脚本查询的启动节点：手工或定时
    public EventModelNode buildStartNodeEmptyScript(IscxRequest request, DynamicObject taskInfo, FlowType flowType) {
        //手工执行
        if(EventModel.EventModelManual == flowType.getModel()){
            // Same start-node choice as buildStartNode, but the nested query is the empty script
            // query, whose construction also saves the parameter struct model.
            Manual manual = new Manual(CatalogEnum.EventModel);
            NodeUtil.setBase(manual,taskInfo,true);
            manual.setScriptQuery(buildEmptyScriptQuery(request, taskInfo));
            return manual;
        } else{
            //定时执行
            Timer timer = new Timer(CatalogEnum.EventModel);
            NodeUtil.setBase(timer,taskInfo,true);
            timer.setScriptQuery(buildEmptyScriptQuery(request, taskInfo));
            timer.setSchedule(taskInfo.getString("schedule"));
            return timer;
        }
    }

    private ScriptQuery buildScriptQueryAfterEntityQuery(DynamicObject taskInfo){
        // Input and output both point at the source data model, so the node reads and writes rows
        // of that model; the script text comes from EntityConvertToScriptService for this task.
        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        NodeUtil.setDataBase(scriptQuery,taskInfo);
        scriptQuery.setInput(D.s(IDataModelUtils.getEntityValue(taskInfo,"datamodesrc","id")));
        //脚本需要指向
        scriptQuery.setOutput(D.s(IDataModelUtils.getEntityValue(taskInfo,"datamodesrc","id")));
        //设置脚本以及标题
        scriptQuery.setScriptTitle("script query");
        scriptQuery.setScript(EntityConvertToScriptService.getInstance(taskInfo).genScript());
        //时间戳字段
        scriptQuery.setTsField(taskInfo.getString("ts_field"));
        return scriptQuery;
    }

    private DataQuery buildDataQuery(IscxRequest request, DynamicObject taskInfo) {
        // Order matters: the query-field list is created and filled from result_fields before the
        // FINAL and batch marker helpers append to it, and both helpers need the list to exist.
        DataQuery dataQuery = new DataQuery(CatalogEnum.DataQuery);
        NodeUtil.setDataBase(dataQuery,taskInfo);
        //获取输入相关信息
        DynamicObjectCollection objects = EPDMETLTaskHelper.getEtlInputParam(taskInfo);
        setDataQueryRequestParam(request, objects);
        setDataQueryInputParam(taskInfo, objects, dataQuery);
        //获取table/API的查询字段
        dataQuery.setQueryFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("result_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getQueryFields().add(new QueryField().init(obj)));
        }

        // 为查询SQL增加FINAL只查询最新值
        addFinalOnlyField(taskInfo,dataQuery);

        // 查询实体增加是否批次查询标识，在查询服务判断走批次查询
        addEntityBatchQueryField(taskInfo,dataQuery);

        //filters->where条件
        objects = taskInfo.getDynamicObjectCollection("filters");
        dataQuery.setFilterFields(new ArrayList<>(16));
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getFilterFields().add(new FilterField().init(obj)));
        }
        //order by字段 获取数据的顺序
        dataQuery.setOrderFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("order_by_fields");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getOrderFields().add(new OrderField().init(obj)));
        }
        return dataQuery;
    }

    /**
     * 实体的查询,传是否批次查询的字段
     * @param taskInfo
     * @param dataQuery
     */
    private void addEntityBatchQueryField(DynamicObject taskInfo, DataQuery dataQuery) {
        // Adds the "$use_batch_query" marker only for entity sources whose source link is not
        // ClickHouse; other sources get nothing.
        if (EPDMETLTaskHelper.isEntitySrc(taskInfo) && !EPDMConstant.isClickHouse(taskInfo.getDynamicObject("linksrc"))){
            // 构造是否使用批次查询的字段，仅查询服务识别
            QueryField queryField = new QueryField();
            queryField.setName("$use_batch_query");
            queryField.setLabel("use_batch_query");
            queryField.setType("varchar");
            dataQuery.getQueryFields().add(queryField);
        }
    }

    /**
     * 构造Final字段，在查询服务SQL增加Final
     * @param taskInfo
     * @param dataQuery
     */
    private void addFinalOnlyField(DynamicObject taskInfo, DataQuery dataQuery) {
        // The source link is reloaded by linksrc_id and only ClickHouse links are inspected
        // further; the "#FINAL_ONLY" marker is added only when the source model's table,
        // lowercased, is a ReplacingMergeTree table.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(taskInfo.getLong("linksrc_id"), "isc_database_link");
        boolean srcIsClickHouse = EPDMConstant.isClickHouse(cfg);
        if (srcIsClickHouse) {
            AbsDataSource ds = DbQueryUtils.getDataSource(cfg, EPDMConstant.getDBRoute().getRouteKey());
            DynamicObject dataModelSrc = taskInfo.getDynamicObject("datamodesrc");
            String table = ModelUtils.getTableFormModel(dataModelSrc, ds);
            table = DbQueryUtils.lowTable(table);
            boolean isFinal = DbQueryUtils.isReplacingMergeTree(ds, table);
            if (isFinal){
                QueryField queryField = new QueryField();
                queryField.setLabel("FINAL_ONLY");
                queryField.setName("#FINAL_ONLY");
                queryField.setType("varchar");
                dataQuery.getQueryFields().add(queryField);
            }
        }
    }


    private void setDataQueryRequestParam(IscxRequest request, DynamicObjectCollection inputParam) {
        // Replaces the request's parameter map on each call; buildScriptQuery and
        // buildEmptyScriptQuery also replace it, so the last query builder called for a request
        // decides its defaults. Values are stored as strings keyed by param_number.
        request.setParam(new HashMap<>(8));
        if (!inputParam.isEmpty()) {
            inputParam.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }
    }

    private void setDataQueryInputParam(DynamicObject taskInfo, DynamicObjectCollection inputParam, DataQuery dataQuery) {
        // Clearing tasks point the query input at the task's struct parameter model, looked up by
        // task number; other tasks get an inline InputParam listing each parameter.
        if (EPDMETLTaskHelper.isNeedClearTableData(taskInfo)) {
            dataQuery.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(taskInfo.getString("number"))));
        } else {
            InputParam param = new InputParam(CatalogEnum.InputParam);
            param.setFields(new ArrayList<>(16));
            dataQuery.setParam(param);
            NodeUtil.setBase(param, taskInfo, true);
            if (null != inputParam && !inputParam.isEmpty()) {
                inputParam.forEach(obj -> param.getFields().add(new Param().init(obj)));
            }
        }
    }

    /**
     * 查询多维模型数据
     */
    public DataQuery buildDataQueryMultiDbLink(IscxRequest request, DynamicObject taskInfo){
        // Queries a multi-dimensional model: the output is the entity id of the source cube, query
        // fields come from api_result, filters come from api_param, and the order list stays
        // empty.
        DataQuery dataQuery = new DataQuery(CatalogEnum.DataQuery);
        NodeUtil.setDataBase(dataQuery, taskInfo);
        dataQuery.setOutput(EPDMETLTaskHelper.getEntityIdByCubeNumSrc(taskInfo));
        //获取输入相关信息
        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("params");
        setDataQueryRequestParam(request, objects);
        setDataQueryInputParam(taskInfo, objects, dataQuery);
        //获取table/API的查询字段
        dataQuery.setQueryFields(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("api_result");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getQueryFields().add(new QueryField().initByApiResult(obj)));
        }

        // Each enabled option appends a named pseudo query field: excludenull, excludedefault and
        // includecalculated map to the three names below.
        if (taskInfo.getBoolean("excludenull")){
            QueryField queryField = new QueryField();
            queryField.setName("$set_excludeNull_true");
            queryField.setLabel("set_excludeNull_true");
            queryField.setType("varchar");
            dataQuery.getQueryFields().add(queryField);
        }

        if (taskInfo.getBoolean("excludedefault")) {
            QueryField queryField = new QueryField();
            queryField.setName("$set_excludeNullOrDefault_true");
            queryField.setLabel("set_excludeNullOrDefault_true");
            queryField.setType("varchar");
            dataQuery.getQueryFields().add(queryField);
        }

        if(taskInfo.getBoolean("includecalculated")){
            QueryField queryField = new QueryField();
            queryField.setName("$exclude_dynamic_calc_result");
            queryField.setLabel("exclude_dynamic_calc_result");
            queryField.setType("varchar");
            dataQuery.getQueryFields().add(queryField);
        }

        //filters->where条件
        objects = taskInfo.getDynamicObjectCollection("api_param");
        dataQuery.setFilterFields(new ArrayList<>(16));
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> dataQuery.getFilterFields().add(new FilterField().initByApiResult(obj)));
        }
        //order by字段 获取数据的顺序
        dataQuery.setOrderFields(new ArrayList<>(16));

        return dataQuery;
    }

    /**
     * Builds a script query node whose input is either the clearing task's struct parameter model
     * or an inline input model, and whose inline output model lists the fields the script returns;
     * the request's parameter map is replaced with the task's stored values.
     */
    public ScriptQuery buildScriptQuery(IscxRequest request, DynamicObject taskInfo) {
        //请求参数录入
        request.setParam(new HashMap<>(8));
        DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("params");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }
        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        NodeUtil.setDataBase(scriptQuery, taskInfo);

        if ( EPDMETLTaskHelper.isNeedClearTableData(taskInfo)){
            // 清除数据时输入指向任务的结构化参数模型
            scriptQuery.setInput(D.s(EPDMETLTaskHelper.qryTaskStructParamId(taskInfo.getString("number"))));
        } else {
            //自定义input
            Map<String, Object> inputParam = new HashMap<>(8);
            scriptQuery.setInputParam(inputParam);
            // The inline input and output models take the node's number and name with "_input" or
            // "_output" appended, and are tagged with the epm source app.
            inputParam.put("number", scriptQuery.getNumber() + "_input");
            inputParam.put("name", scriptQuery.getName() + "_input");
            inputParam.put("catalog", scriptQuery.getCatalog());
            inputParam.put("source_app", "epm");
            List<Param> inputFieldList = new ArrayList<>(16);
            objects = taskInfo.getDynamicObjectCollection("params");
            if (null != objects && !objects.isEmpty()) {
                objects.forEach(obj -> inputFieldList.add(new Param().init(obj)));
            }
            inputParam.put("fields", inputFieldList);
        }

        //自定义output
        Map<String, Object> outputResult = new HashMap<>(8);
        scriptQuery.setOutputResult(outputResult);
        outputResult.put("number", scriptQuery.getNumber() + "_output");
        outputResult.put("name", scriptQuery.getName() + "_output");
        outputResult.put("catalog", scriptQuery.getCatalog());
        outputResult.put("source_app", "epm");
        String tsField = taskInfo.getString("ts_field");

        List<ScriptModelOutputField> outputFieldList = new ArrayList<>(16);
        // GL business-object sources take output fields from result_fields with dots turned into
        // underscores, e.g. "org.number" becomes "org_number"; ts_field is renamed the same way so
        // it still names an output field. Other sources map api_result rows directly.
        if(EPDMETLTaskHelper.isGlBizObjectSrc(taskInfo)) {
            objects = taskInfo.getDynamicObjectCollection("result_fields");
            if(null != objects && !objects.isEmpty()){
                objects.forEach(obj -> {
                    ScriptModelOutputField f = new ScriptModelOutputField();
                    f.setId(obj.getString("id"));
                    f.setField(obj.getString("field_name"));
                    //输出字段名中的.替换为_
                    f.setField(f.getField().replace(".","_"));
                    f.setLabel(obj.getString("field_label"));
                    f.setDataType(obj.getString("data_type"));
                    outputFieldList.add(f);
                });
            }
            // ts_field同样替换.
            if(tsField != null){
                tsField = tsField.replace(".","_");
            }
        }
        else {
            objects = taskInfo.getDynamicObjectCollection("api_result");
            if (null != objects && !objects.isEmpty()) {
                objects.forEach(obj -> outputFieldList.add(new ScriptModelOutputField().init(obj)));
            }
        }
        outputResult.put("fields", outputFieldList);
        //web api依赖
        scriptQuery.setWebapiDepends(new ArrayList<>(16));
        objects = taskInfo.getDynamicObjectCollection("web_api_depends");
        if (null != objects && !objects.isEmpty()) {
            objects.forEach(obj -> scriptQuery.getWebapiDepends().add(new WebapiDepends().init(obj)));
        }
        // query_script is the title and query_script_tag the script body, the same split used for
        // default_script and default_script_tag.
        scriptQuery.setScriptTitle(taskInfo.getString("query_script"));
        scriptQuery.setScript(taskInfo.getString("query_script_tag"));
        scriptQuery.setTsField(tsField);
        return scriptQuery;
    }

    private ScriptQuery buildEmptyScriptQuery(IscxRequest request, DynamicObject taskInfo) {
        //请求参数录入
        request.setParam(new HashMap<>(8));
        // The ETL input parameters are used twice: as the request's default values and as the
        // fields of a new struct model numbered task number + "_param".
        DynamicObjectCollection objects = EPDMETLTaskHelper.getEtlInputParam(taskInfo);
        if (!objects.isEmpty()) {
            objects.forEach(obj -> request.getParam().put(obj.getString("param_number"), obj.getString("param_value")));
        }

        List<Map<String,Object>> fields = new ArrayList<>(10);
        if (!objects.isEmpty()) {
            // Each field's is_multiple flag comes from buildStructModelField, so "_in" and
            // "_not_in" parameters become multi-valued fields.
            objects.forEach(obj -> fields.add(IscxService.buildStructModelField(obj.getString("param_number"), obj.getString("param_name"), obj.getString("param_type"))));
        }
        //创建ISC结构化模型，后续dataflow节点的input/output指向该模型
        Long dataModelId = ID.genLongId();
        String number = taskInfo.getString("number") + "_param";
        String name = taskInfo.getString("name");
        Map<String, Object> structParam = buildStructModelParams(dataModelId, number, name, "", EPDMConstant.ETL_CATALOG_ID, fields);
        Map<String, Object> resultMap = saveStructModel(structParam);

        String structId = D.s(resultMap.get("id"));
        ScriptQuery scriptQuery = new ScriptQuery(CatalogEnum.ScriptQuery);
        NodeUtil.setDataBase(scriptQuery, taskInfo);
        scriptQuery.setNumber(scriptQuery.getNumber() + "_empty");
        scriptQuery.setInput(structId);
        scriptQuery.setOutput(structId);
        scriptQuery.setWebapiDepends(new ArrayList<>(16));
        scriptQuery.setScriptTitle("empty_script");
        // The script returns the parameters as a one-element array, so the flow begins with a
        // single row of run parameters, read and written through the struct model.
        scriptQuery.setScript("return [params];");
        //使用首个输入字段作为时间戳字段
        String tsField = "";
        // The first field serves as the timestamp field, e.g. fields for "org_in" then "period"
        // give "org_in"; with no parameters it is an empty string.
        if( CollectionUtils.isNotEmpty(fields)){
            tsField = D.s(fields.get(0).get("field"));
        }
        scriptQuery.setTsField(tsField);
        return scriptQuery;
    }

    /**
     * 目标为ClickHouse且为凭证、余额、现金流模型时需转换为实体
     * @return boolean
     */
    public boolean isNeedConvertEntity(DynamicObject taskInfo){
        // Checks the target link by its number first, then compares the target model id with the
        // three presets; any other target returns false.
        DynamicObject linkTar = taskInfo.getDynamicObject("linktar");
        boolean isClickHouse = EPDMConstant.isClickHouse(linkTar.getString("number"));
        if(!isClickHouse){
            return false;
        }
        Long modelId = taskInfo.getLong("datamodetar_id");
        if(DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(modelId) || DataModelPresetEnum.T_EPM_BALANCE.getId().equals(modelId) || DataModelPresetEnum.T_EPM_CASHFLOW.getId().equals(modelId)){
            return true;
        }
        return false;
    }
    /**
     * 获取目标预置模型对应的实体id，没有则返回0
     * @param taskInfo
     */
    private Long getRefEntityId(DynamicObject taskInfo) {
        Long modelId = taskInfo.getLong("datamodetar_id");
        DataModelPresetEnum presetEnum = DataModelPresetEnum.getDataModelPreset(modelId);
        if(presetEnum == null){
            return 0L;
        }
        return presetEnum.getRefEntityId();
    }

    public TableAction getTableAction(DynamicObject taskInfo) {
        // A null data_action defaults to "_SAVE", and batch_size is raised to at least 1, e.g. 0
        // becomes 1 while 500 stays 500.
        TableAction tAction = new TableAction(CatalogEnum.DataLoad);
        NodeUtil.setDataBase(tAction, taskInfo);
        if (null == taskInfo.getString("data_action")) {
            tAction.setDataAction("_SAVE");
        } else {
            tAction.setDataAction(taskInfo.getString("data_action"));
        }
        tAction.setBatchSize(Math.max(taskInfo.getInt("batch_size"), 1));

        tAction.setResultFields(new ArrayList<>());

        //多源目标、维度成员映射或分录目标，目标字段取目标模型字段
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo) || EPDMETLTaskHelper.hasMemberMap(taskInfo) || EPDMETLTaskHelper.isEntriesTarget(taskInfo)) {
            tAction.getResultFields().addAll(getMultiDsTarResultField(taskInfo));
        }else {
            DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
            if (null != objects && !objects.isEmpty()) {
                objects.forEach(obj -> tAction.getResultFields().add(new ResultField().init(obj)));
            }
        }

        // 添加扩展字段
        addExtendResultField(taskInfo,tAction.getResultFields());
        return tAction;
    }

    private List<ResultField> getMultiDsTarResultField(DynamicObject taskInfo) {
        // Builds one result field per target-model field, with the name lowercased using
        // Locale.ROOT and a newly generated id, so repeated builds give different ids to the same
        // field.
        List<ResultField> resultFieldList = new ArrayList<>(10);
        // 获取目标模型字段定义
        JSONArray srcArray = DataModelServiceHelper.get().getDataModelFields(EPDMETLTaskHelper.getTargetDataModel(taskInfo).getLong("id"));
        for (Object object : srcArray) {
            JSONObject jsonObject = (JSONObject) object;
            ResultField resultField = new ResultField();
            resultField.setId(D.s(ID.genLongId()));
            resultField.setFieldName(jsonObject.getString("field").toLowerCase(Locale.ROOT));
            resultField.setFieldLabel(jsonObject.getString("label"));
            resultField.setDataType(jsonObject.getString("data_type"));
            //使用fid作为候选键
            resultField.setCandidateKey(resultField.getFieldName().equals("fid"));
            resultFieldList.add(resultField);
        }
        return resultFieldList;
    }

    private void addExtendResultField(DynamicObject taskInfo, List<ResultField> resultFieldList) {
        // Each extend field not already present by name is added as a non-key varchar field
        // labelled with its own name; fields already present keep their definitions.
        Set<String> extendResultFieldSet = getExtendResultFieldSet(taskInfo);
        for (String extendResultField : extendResultFieldSet) {
            if (!isInResultFields(resultFieldList, extendResultField)) {
                ResultField resultField = new ResultField();
                resultField.setId(D.s(ID.genLongId()));
                resultField.setFieldName(extendResultField);
                resultField.setFieldLabel(extendResultField);
                resultField.setDataType("varchar");
                resultField.setCandidateKey(false);
                resultFieldList.add(resultField);
            }
        }
    }

    private Set<String> getExtendResultFieldSet(DynamicObject taskInfo) {
        // Collects the lowercased target-model fields listed in tarIgnoreFields, plus the system
        // primary key field when one is configured; the set merges duplicates between the two
        // sources.
        Set<String> extendResultFieldSet = new HashSet<>(8);
        DynamicObject targetDataModel = EPDMETLTaskHelper.getTargetDataModel(taskInfo);
        JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(targetDataModel.getLong("id"));
        for (Object object : dataModelFields) {
            JSONObject jsonObject = (JSONObject) object;
            String fieldName = jsonObject.getString("field").toLowerCase(Locale.ROOT);
            if (EPDMETLTaskHelper.tarIgnoreFields.contains(fieldName)) {
                extendResultFieldSet.add(fieldName);
            }
        }
        // 添加系统主字段
        String sysPkField = EPDMETLTaskHelper.getSysPKField(taskInfo);
        if (StringUtils.isNotEmpty(sysPkField)) {
            extendResultFieldSet.add(sysPkField);
        }
        return extendResultFieldSet;
    }

    private boolean isInResultFields(List<ResultField> resultFieldList, String searchFieldName) {
        // Linear scan by field name; an empty list returns false.
        for (ResultField resultField : resultFieldList) {
            if (kd.epm.epbs.common.util.StringUtils.equals(resultField.getFieldName(), searchFieldName)) {
                return true;
            }
        }
        return false;
    }

    public EntityAction getEntityAction(DynamicObject taskInfo) {
        // Same defaults as getTableAction, but only a multi-source target switches to target-model
        // fields; member-map and entries targets still use tar_fields here.
        EntityAction action = new EntityAction(CatalogEnum.DataLoad);
        NodeUtil.setDataBase(action, taskInfo);
        if (null == taskInfo.getString("data_action")) {
            action.setAction("_SAVE");
        } else {
            action.setAction(taskInfo.getString("data_action"));
        }
        action.setBatchSize(Math.max(taskInfo.getInt("batch_size"), 1));

        action.setResultFields(new ArrayList<>(16));

        //多源目标，目标字段取目标模型字段
        if (EPDMETLTaskHelper.isMultiDsTarget(taskInfo)) {
            action.getResultFields().addAll(getMultiDsTarResultField(taskInfo));
        } else {
            DynamicObjectCollection objects = taskInfo.getDynamicObjectCollection("tar_fields");
            if (null != objects && !objects.isEmpty()) {
                objects.forEach(obj -> action.getResultFields().add(new ResultField().init(obj)));
            }
        }

        // 添加扩展字段
        addExtendResultField(taskInfo,action.getResultFields());

        return action;
    }

    private void setConnectorItems(List<ConnectorItem> connectorItems, DynamicObject taskInfo) {
        connectorItems.add(getLinkSrcItem(taskInfo,"linksrc","src"));
        connectorItems.add(getLinkTarItem(taskInfo,"linktar", "tar"));
    }

    private ConnectorItem getConnectorItem(DynamicObject taskInfo,String linkId,String type) {

        // The item number is the side name passed in ("src" or "tar"), ref is the link record id,
        // and type is the number of its dum_link.
        ConnectorItem cItem = new ConnectorItem();
        DynamicObject subObj = taskInfo.getDynamicObject(linkId);
        cItem.setNumber(type);
        cItem.setName(subObj.getString("name"));
        cItem.setRef(subObj.getString("id"));
        cItem.setType(subObj.getDynamicObject("dum_link").getString("number"));
        return cItem;
    }

    /**
     * 源选择
     * @param taskInfo
     * @return
     */
    private ConnectorItem getLinkSrcItem(DynamicObject taskInfo, String linkId ,String type) {
        //多源需特别处理，从webapi里取，而不是连接器
        if((EPDMETLTaskHelper.isMultiDsSrc(taskInfo) || EPDMETLTaskHelper.isGlBizObjectSrc(taskInfo)) && !EPDMETLTaskHelper.isMultiDbLink(taskInfo.getDynamicObject(linkId))){
            // Multi-source and GL business-object sources on a link that is not multi-db take
            // their connector from the web API: its group is loaded as an isc_data_source, whose
            // dblink supplies the name, id and type.
            DynamicObject webapi = taskInfo.getDynamicObject("webapi");
            DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(webapi.get("group.id"),"isc_data_source");
            DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(dataSource.getLong("dblink.id"),"isc_database_link");
            ConnectorItem cItem = new ConnectorItem();
            cItem.setNumber(type);
            cItem.setName(dbLink.getString("name"));
            cItem.setRef(dbLink.getString("id"));
            cItem.setType(dbLink.getDynamicObject("dum_link").getString("number"));
            return cItem;
        }
        else{
            return getConnectorItem(taskInfo,linkId,type);
        }
    }

    /**
     * 目标选择
     * @param taskInfo
     * @return
     */
    private ConnectorItem getLinkTarItem(DynamicObject taskInfo, String linkId, String type) {
        //多源目标取中间表数据库链接
        if(EPDMETLTaskHelper.isMultiDsTarget(taskInfo)){
            // Multi-source targets ignore linktar and use the mid-table database link.
            DynamicObject dbLink = EPDMETLTaskHelper.getMidTableDbLink();
            ConnectorItem cItem = new ConnectorItem();
            cItem.setNumber(type);
            cItem.setName(dbLink.getString("name"));
            cItem.setRef(dbLink.getString("id"));
            cItem.setType(dbLink.getDynamicObject("dum_link").getString("number"));
            return cItem;
        }
        else{
            return getConnectorItem(taskInfo,linkId,type);
        }
    }

    /**
     * 构造内部MQ服务器
     * @return
     */
    public DynamicObject newMqServer(){
        // Builds, but does not save, an internal MQ server with the fixed id 9999 that the
        // publisher's group refers to; initMqPublisher saves it when absent.
        DynamicObject mq_server = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        mq_server.set("id", 9999L);
        mq_server.set("number", "InternalMQ");
        mq_server.set("name", ResManager.loadKDString("内部MQ", "IscxService_2", "epm-epml-business"));
        mq_server.set("type", "InternalRabbit");
        mq_server.set("status", "A");
        mq_server.set("enable", "1");
        mq_server.set("current_account", RequestContext.get().getAccountId());
        mq_server.set("creator", RequestContext.get().getCurrUserId());
        mq_server.set("modifier", RequestContext.get().getCurrUserId());
        return mq_server;
    }

    /**
     * 构造MQ发布者
     * @return
     */
    public DynamicObject newMqPublisher() {
        // The publisher id is EPM_ETL_QUEUE, the queue each request names for start and end
        // notices; the publisher is built disabled (enable 0), and initMqPublisher enables it
        // after saving.
        long mqPublisherId = LongUtil.toLong(EPM_ETL_QUEUE);
        DynamicObject mqPublisher = BusinessDataServiceHelper.newDynamicObject("isc_mq_publisher");
        mqPublisher.set("id", mqPublisherId);
        mqPublisher.set("group", 9999L);
        mqPublisher.set("number", "fi.di");
        mqPublisher.set("name", ResManager.loadKDString("EPM反写", "IscxService_3", "epm-epml-business"));
        //这里提前写好服务云
        mqPublisher.set("isv", String.format(ResManager.loadKDString("%1$s.绩效服务云","IscxService_4","epm-epml-business"),
                "kingdee"));
        mqPublisher.set("protect_level", "READ_ONLY");
        mqPublisher.set("format_script", ResManager.loadKDString("用于绩效服务云采集任务回调。","IscxService_5","epm-epml-business"));
        // The format script wraps each event into a microservice call to
        // EtlCallbackService.iscxRunningStatus in the epdm app, passing fields such as stream_id,
        // trigger_id and state, the keys that callback and create read.
        mqPublisher.set("format_script_tag", "var data={\n"
                +"\"consumerType\":\"msService\",\n"
                +"\"cloudId\": \"epm\",\n"
                +"\"appId\": \"epdm\",\n"
                +"\"serviceName\":\"EtlCallbackService\",\n"
                +"\"methodName\":\"iscxRunningStatus\",\n"
                +"\"paras\":\n"
                +"\t\t\t{\n\t\t\t\t\"ommitted\":$data.ommitted ,\n\t\t\t\t\"total\":$data.total ,\n"
                + "\t\t\t\t\"trigger_number\":$data.trigger_number,\n"
                + "\t\t\t\t\"stream_id\":$data.stream_id,\n"
                +"\t\t\t\t\"success\":$data.success ,\n"
                + "\t\t\t\t\"trigger_id\":$data.trigger_id,\n"
                + "\t\t\t\t\"stream_number\":$data.stream_number,\n" + "\t\t\t\t\"state\":$data.state,\n"
                + "\t\t\t\t\"type\":$data.type,\n"
                +"\t\t\t\t\"terminated\":$data.terminated\n"
                + "\t\t\t}\n};\n"
                +"return String.FormatJson(data);");
        // The digest shows the trigger number and the stream number of each event.
        mqPublisher.set("msg_digest",ResManager.loadKDString("启动方案编码：#{$data.paras.trigger_number}，流程实例编码：#{$data.paras.stream_number}。","IscxService_6","epm-epml-business"));
        mqPublisher.set("charset","UTF-8");
        mqPublisher.set("status","C");
        mqPublisher.set("enable",0);
        mqPublisher.set("creator", RequestContext.get().getCurrUserId());
        mqPublisher.set("modifier", RequestContext.get().getCurrUserId());
        return mqPublisher;
    }
    private void initMqPublisher() {
        //初始化MqPublisher
        long mqPublisherId = LongUtil.toLong(EPM_ETL_QUEUE);
        // Runs only when the publisher id is absent, so repeated builds do nothing here; the
        // server is saved before the publisher that refers to it.
        if(!QueryServiceHelper.exists("isc_mq_publisher", new QFilter[]{new QFilter("id", "=", mqPublisherId)})){
            if(!QueryServiceHelper.exists("isc_mq_server", new QFilter[]{new QFilter("id", "=", 9999L)})) {
                DynamicObject mq_server = newMqServer();
                SaveServiceHelper.save(new DynamicObject[]{mq_server});
            }
            //mqpublisher 构造数据
            DynamicObject mqPublisher = newMqPublisher();
            SaveServiceHelper.save(new DynamicObject[]{mqPublisher});

            OperateOption option = OperateOption.create();
            // Saving leaves the publisher disabled; if the enable operation fails, its message is
            // thrown as KDBizException.
            OperationResult result =  OperationServiceHelper.executeOperate("enable","isc_mq_publisher",new Object[]{mqPublisher.getLong("id")},option);
            if(!result.isSuccess()){
                throw new KDBizException(result.getMessage());
            }
        }
    }

    //==============对接服务云APi==========
    /**
     * 构建数据库链接参数
     * @param databaselinkId
     * @param tables
     * @param catalogId
     * @return
     */
    private static Map<String,Object> buildTableModelParams(Long databaselinkId,List<String> tables,Long catalogId){
        // Each table-model request carries isUpdate "1" and source_app "epm" along with the link,
        // table names and catalog.
        Map<String, Object> params = new HashMap<>(16);
        params.put("dbLink", databaselinkId);
        params.put("tableNames", tables);
        params.put("catalog", catalogId);
        params.put("isUpdate","1");
        params.put("source_app", "epm");
        return params;
    }

    /**
     * 根据 buildTableModelParams 构建表结构模型
     * @param params
     * @return
     */
    private static List<Map<String,Object>> buildTableModel(Map<String,Object> params){
        return (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService(cloudId, appId, remoteIscxMsService, "buildTableModel", params);
    }

    public static List<Map<String,Object>> buildTableModel(Long databaselinkId,List<String> tables,Long catalogId){
        return buildTableModel(buildTableModelParams( databaselinkId,tables,catalogId));
    }

    /**
     * 构建实体型参数
     * @param datamodelId
     * @param dmMainDyn
     * @param fields
     * @return
     */
    public static Map<String,Object> buildEntityModelParams(Long datamodelId, DynamicObject dmMainDyn, JSONArray fields, boolean isClickHouse){
        // Reads the model's table as the entity number, plus its name, remark and catalog, then
        // delegates to the overload below.
        return buildEntityModelParams(datamodelId,
                dmMainDyn.getString(EpdmDatamodelEnum.table.s()),
                dmMainDyn.getString(EpdmDatamodelEnum.name.s()),
                dmMainDyn.getString(EpdmDatamodelEnum.remark.s()),
                dmMainDyn.getLong(EpdmDatamodelEnum.catalog.s()),
                fields,isClickHouse);
    }

    public static Map<String,Object> buildEntityModelParams(Long datamodelId, String number, String name, String remark, Long catalogId, JSONArray fields, boolean isClickHouse){
        Map<String, Object> params = new HashMap<>(16);
        // The id goes through IDUtils.toLong, and the operations come from buildOperations with
        // the same ClickHouse flag.
        params.put("id",IDUtils.toLong(datamodelId));
        params.put("number",number);
        params.put("name",name);
        params.put("remark", remark);
        params.put("digest_format","#{name}(#{number})");
        params.put("catalog", catalogId);
        params.put("fields",buildEntityModelFields(fields));
        params.put("source_app", "epm");
        params.put("operations",buildOperations(datamodelId,isClickHouse));
        return params;
    }

    public static List<Map<String,Object>> buildEntityModelFields( JSONArray fieldsArray){
        // Copies every key of each preset field, then overwrites data_type with the converted type
        // and blanks pid, is_private, data_model and enum_values; the output keeps the input
        // order.
        List<Map<String,Object>> fields = new ArrayList<>(fieldsArray.size());
        for (Object o : fieldsArray) {
            Map<String, Object> params = new HashMap<>(10);
            JSONObject preset = (JSONObject)o;
            params.putAll(preset);
            params.put("data_type", DataModelEntityDataTypeEnum.epdmToIscxType((String)preset.get("data_type")));
            params.put("pid","");
            params.put("is_private","");
            params.put("data_model","");
            params.put("enum_values","");
            fields.add(params);
        }
        return fields;
    }

    //操作内容，新增/删除/保存
    private static List<Map<String,String>> buildOperations(Long datamodelId, boolean isClickHouse){
        // Produces insert, delete and save in that order; each operation number depends on whether
        // the model is on ClickHouse, while the labels do not.
        List<Map<String,String>> operations = new ArrayList<>(4);
        Map<String,String> insert = new HashMap<>(2);
        insert.put("operation_number", DataModelEntityOpeEnum._INSERT.getNumber(isClickHouse));
        insert.put("operation_label",DataModelEntityOpeEnum._INSERT.getLabel());
        operations.add(insert);

        Map<String,String> delete = new HashMap<>(2);
        delete.put("operation_number",DataModelEntityOpeEnum._DELETE.getNumber(isClickHouse));
        delete.put("operation_label",DataModelEntityOpeEnum._DELETE.getLabel());
        operations.add(delete);

        Map<String,String> save = new HashMap<>(2);
        save.put("operation_number",DataModelEntityOpeEnum._SAVE.getNumber(isClickHouse));
        save.put("operation_label",DataModelEntityOpeEnum._SAVE.getLabel());
        operations.add(save);

        return operations;
    }


    public static Map<String,Object> saveEntityModel(Map<String,Object> params){
        // The remote call returns only the id, which is wrapped in a one-entry map under "id", the
        // same shape saveStructModel returns.
        Long id = (Long) DispatchServiceHelper.invokeBizService(cloudId, appId, remoteIscxMsService, "saveEntityModel", params);
        Map<String,Object> res = new HashMap<>(1);
        res.put("id",id);
        return res;
    }

    public static void syncIscMetaData(String iscnumber){
        // Runs the ISC metadata copy in a new transaction; any exception is logged and not
        // rethrown, so the caller continues when the sync fails.
        try {
            TXUtils.requiresNew(tx -> {
                return DispatchServiceHelper.invokeBizService("isc","iscb","ISCDataCopyService","syncMetaData",new Object[]{"epdm_epml_epm", "TABLE", iscnumber});
            });
        } catch (Exception e) {
            log.error("syncIscMetaData error: ", e);
        }
    }

    /**
     * 构造结构化模型参数
     *
     * @param dataModelId
     * @param number
     * @param name
     * @param remark
     * @param catalogId
     * @param fields
     * @return
     */
    public static Map<String,Object> buildStructModelParams(Long dataModelId, String number, String name, String remark, Long catalogId, List<Map<String,Object>> fields){
        // Same shape as the entity model parameters but without operations; the fields are passed
        // through as given.
        Map<String, Object> params = new HashMap<>(16);
        params.put("id", IDUtils.toLong(dataModelId));
        params.put("number", number);
        params.put("name", name);
        params.put("remark", remark);
        params.put("digest_format", "#{name}(#{number})");
        params.put("catalog", catalogId);
        params.put("fields", fields);
        params.put("source_app", "epm");
        return params;
    }

    public static Map<String,Object> buildStructModelField(String field, String label, String dataType){
        // Converts the data type to the ISC type. A name ending in "_in" or "_not_in" marks the
        // field as multi-valued, e.g. "org_in" gets is_multiple "1" and "period" gets "0". Every
        // field is optional, non-key and not private.
        Map<String, Object> fieldMap = new HashMap<>(16);
        fieldMap.put("field", field);
        fieldMap.put("label", label);
        fieldMap.put("data_type", DataModelEntityDataTypeEnum.epdmToIscxType(dataType));
        String isMultiple = "0";
        if(field.endsWith("_in") || field.endsWith("_not_in")){
            isMultiple = "1";
        }
        fieldMap.put("is_multiple", isMultiple);
        fieldMap.put("is_required", "0");
        fieldMap.put("is_primary_key", "0");
        fieldMap.put("is_private", "0");
        fieldMap.put("enum_values", "");
        return fieldMap;
    }

    public static Map<String,Object> saveStructModel(Map<String,Object> params){
        // Returns the saved model id in a map under "id"; buildEmptyScriptQuery uses it as node
        // input and output, and setDataFlow uses it as the mapping input.
        Long id = (Long) DispatchServiceHelper.invokeBizService(cloudId, appId, remoteIscxMsService, "saveStructModel", params);
        Map<String,Object> res = new HashMap<>(1);
        res.put("id",id);
        return res;
    }

}
