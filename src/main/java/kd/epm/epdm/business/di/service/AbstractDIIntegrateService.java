package kd.epm.epdm.business.di.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.relation.storage.filter.DataCompareUtils;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.datamodel.bean.DataModelFieldBean;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.ctx.DICompare;
import kd.epm.epdm.business.di.ctx.DIContextParam;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.DIMappedRowTar;
import kd.epm.epdm.business.di.ctx.IDataSet;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.StdMdRow;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.ctx.ValueList;
import kd.epm.epdm.business.di.dataimport.DIImportDataFactory;
import kd.epm.epdm.business.di.enums.DIBatchEnum;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.exception.InValidateParamIntegrateException;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.provider.DIDataProvider;
import kd.epm.epdm.business.di.provider.IDIDataProvider;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.FieldRange;
import kd.epm.epdm.business.fieldrange.FieldRangeValueResolver;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;

import org.apache.commons.lang3.time.StopWatch;

public abstract class AbstractDIIntegrateService {

    /**
     * 集成上下文
     */
    protected DIIIntegrateContext _ctx;

    public AbstractDIIntegrateService(DIIIntegrateContext ctx) {
        this._ctx = ctx;
        this._provider = this.getDataProvider();
        this._output = this.getOutput();
        insertSizeOnece = getConfigSize("DIIntegrationMaxSize", insertSizeOnece);
        outputSizeOnece = getConfigSize("DIOutputMaxSize", outputSizeOnece);
        sendMqSizeOnece = getConfigSize("EpdmDIMqMsgRecordSize", sendMqSizeOnece);
        this.levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1);
        this.executeId = _ctx.getCustomParam(DIContextParam.EXEID);
        this.singleMetric = _ctx.getCustomParam("singlemetric");
        this.singleMetricSumS = (singleMetric + FILED_SUM + S_SUFFIX).toLowerCase();
        this.singleMetricSuffix = singleMetric + S_SUFFIX;

        this.textMetric = _ctx.getCustomParam("textfield");
        this.textMetricSumS = (textMetric + FILED_SUM + S_SUFFIX).toLowerCase();
        this.textMetricSuffix = textMetric + S_SUFFIX;
        this.mapRowsGroup = _ctx.getCombineMapping();
        this.schemeDyn =
            BusinessDataServiceHelper.loadSingle(_ctx.getSchema().p1, "epdm_discheme");
        targtype = schemeDyn.getString("targtype");
        boolean specialmappingable =
            schemeDyn.getBoolean("specialmappingable");
        starToDefault = schemeDyn.getBoolean("startodefault");
        this.mapRowsSpecial =
            specialmappingable ? _ctx.getSpecialCombMapping() : new ArrayList<>(1);
        isDistinguish0AndNull = ParamSettingServiceHelper.getBoolean(_ctx.getModel().p1,
            "DIisDistinguish0AndNull");
        String database = schemeDyn.getString("database");
        dbRoute = new DBRoute(database);

        importTable = schemeDyn.getString("extendstable");
        acctDimen = DIIntegrationUtil.getDimenNumberByType(_ctx.getModel().p1,
                _ctx.getBusModel().p1, _ctx.getApp(), DimTypeEnum.Account);
        acctDimenSet = new HashSet<>(acctDimen);
        String year = DIIntegrationUtil.getDimenNumberByType(_ctx.getModel().p1,
                _ctx.getBusModel().p1, _ctx.getApp(), DimTypeEnum.Year).get(0);
        String period = DIIntegrationUtil.getDimenNumberByType(_ctx.getModel().p1,
                _ctx.getBusModel().p1, _ctx.getApp(), DimTypeEnum.Period).get(0);
        ctx.putCustomParam("year",year);
        ctx.putCustomParam("period",period);
        yearDim = year.toLowerCase() + T_SUFFIX;
        periodDim = period.toLowerCase() + T_SUFFIX;
        allDim = getAllDimSpeOrder();
        checkListAfterMatch =
            DIIntegrationUtil.getCheckListAfterMatchByApp(_ctx.getApp());
        isCkDataBase = DIIntegrationUtil.checkIsCkDataBase(dbRoute);
        // 转为集合，便于按成员快速判断
        filterDimMembers = getSpecialDimMembers();
        filterDimMembersSet = new HashMap<>(filterDimMembers.size());
        for (Map.Entry<String, List<String>> e : filterDimMembers.entrySet()) {
            filterDimMembersSet.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        checkTableFields = getCheckTableField();
        entityDim = DIIntegrationUtil.getDimenNumberByType(_ctx.getModel().p1,
                _ctx.getBusModel().p1, _ctx.getApp(), DimTypeEnum.Entity).stream().collect(Collectors.toSet());
        if (!entityDim.isEmpty()) {
            entityDimKey = entityDim.stream().findFirst().get().toLowerCase() + T_SUFFIX;
        }
        // 控制是否写入映射轨迹表
        writeMappingTrace =
            !ParamSettingServiceHelper.getBoolean(0L, "DInotWriteMappingTrace");
        allSrcDims = new ArrayList<>(_ctx.getAllSrcDim());
        allSrcDims.remove(DIIntegrationUtil.METRIC);
        taskId = DIIntegrationUtil.getSchemeIdByNumber(_ctx.getSchema().p2);
    }

    protected List<String> getAllDimSpeOrder() {
        //先year,再period 再其他维度
        List<String> allDim = DIIntegrationUtil.getAllDim(_ctx.getApp(), _ctx.getModel().p1,_ctx.getBusModel().p1);
        List<String> res = new ArrayList<>(16);
        String year = _ctx.getCustomParam("year");
        String period = _ctx.getCustomParam("period");
        if (!yearDim.equals(periodDim)) {
            res.add(year);
        }
        res.add(period);
        allDim.forEach(e -> {
            if (year.equals(e) || period.equals(e)) {
                return;
            }
            res.add(e);
        });
        return res;
    }

    // 对外提供服务入口
    public void execute() {
        resourcesFirst();
    }

    private void resourcesFirst() {
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        primaryKey = _ctx.getCustomParam("primaryKey");
        DataSet dataSet = _provider.loadDataSet();
        this.appendSpendTimeMessage(sw, logMsg,
            ResManager.loadKDString("查询数据耗时:", "EPDMDIIntegrationService_3",
                "epm-epml-business"));

        RowMeta rowMeta = dataSet.getRowMeta();
        StdMdRow mdRow = null;
        Row row = null;
        int loadSize = 0;
        long matchTime = 0L, writeTime = 0L;
        try {
            while (dataSet.hasNext()) {
                loadSize++;
                row = dataSet.next();
                long startTime = System.currentTimeMillis();
                mdRow = getStdMdRow(row, rowMeta);
                List<Map<String, Object>> matchData = match(allDim, mdRow);
                matchTime += System.currentTimeMillis() - startTime;
                // 校验,记录错误信息
                checkData(matchData);
                startTime = System.currentTimeMillis();
                // 写入校验表
                this.writeTables(matchData, mdRow);
                writeTime += System.currentTimeMillis() - startTime;
            }
        } finally {
            dataSet.close();
        }
        long startTime = System.currentTimeMillis();
        writeTablesFinal();
        writeTime += System.currentTimeMillis() - startTime;
        Consumer consumer = e -> logMsg.append(e);
        consumer.accept(
            String.format(ResManager.loadKDString("查询数据条数为:%s。",
                "EPDMDIIntegrationService_4", "epm-epml-business"),
                loadSize));
        consumer.accept(String.format(ResManager.loadKDString("本次匹配耗时:%s;",
            "EPDMDIIntegrationService_15", "epm-epml-business"), matchTime));
        consumer.accept(String.format(ResManager.loadKDString("本次写入校验表耗时%1$dms。",
            "EPDMDIIntegrationService_16", "epm-epml-business"), writeTime));
        this.appendSpendTimeMessage(sw, logMsg,
            ResManager.loadKDString("匹配写入校验表共耗时:",
                "EPDMDIIntegrationService_5", "epm-epml-business"));
        sw.stop();
        startTime = System.currentTimeMillis();
        // 数据汇总
        handleSums();
        long sumTime = System.currentTimeMillis() - startTime;
        String sumTimeStr = sumTime + "ms";
        logMsg.append(String.format(
            ResManager.loadKDString("数据汇总耗时:%s;",
                "EPDMDIIntegrationService_6", "epm-epml-business"),
            sumTimeStr));
        startTime = System.currentTimeMillis();
        // 清数
        clearData();
        long clearTime = System.currentTimeMillis() - startTime;
        String clearTimeStr = clearTime + "ms";
        logMsg.append(String.format(
            ResManager.loadKDString("清数耗时:%s;",
                "EPDMDIIntegrationService_7", "epm-epml-business"),
            clearTimeStr));
        startTime = System.currentTimeMillis();
        // output,保存到检查表之后应该根据这个检查表再取数保存到多维表中
        outputData();
        long outTime = System.currentTimeMillis() - startTime;
        String outTimeStr = outTime + "ms";
        logMsg
                .append(String.format(
                        ResManager.loadKDString("保存多维耗时：%s毫秒。",
                                "EPDMDIIntegrationService_8",
                                "epm-epml-business"),
                        outTimeStr));

        String mapstr = JSONObject.toJSONString(matchMap);
        logMsg.append("match times:").append(mapstr).append(";");
        afterExecute();
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String)_ctx.getCustomParam("spendTimeMessage");
        _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
    }

    protected void checkData(List<Map<String, Object>> matchData) {
        for (Map<String, Object> map : matchData) {
            if (map.get("matchingstatus") != null && (boolean)map.get("matchingstatus") && StringUtils.isEmpty((String)map.get("msg"))) {
                try{
                    Pair<Boolean, String> res = DIIntegrationUtil.checkData(_ctx.getApp(), _ctx.getModel().p1, _ctx.getBusModel().p1, _ctx.getBusModel().p2, map, checkListAfterMatch,
                            allDim);
                    if (!res.p1) {
                        map.put("msg", res.p2);
                    }
                } catch (Throwable e) {
                    log.error("checkData error", e);
                    map.put("msg",map.get("msg") + e.getMessage());
                }
            }
        }
    }

    public void dohand(int offset, String mark, int batchnumber) {
        this.primaryKey = _ctx.getCustomParam("primaryKey");
        int theDataSize = 0;
        long matchTime = 0L, writeTime = 0L;
        String msg = "";
        String status = DIBatchEnum.SUCCESS.getCode();
        try{
            DataSet dataSet = _provider.loadDataSet();

            RowMeta rowMeta = dataSet.getRowMeta();
            StdMdRow mdRow = null;
            Row row = null;
            dataSet = dataSet.range(offset, sendMqSizeOnece);
            try {
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    theDataSize++;
                    long startTime = System.currentTimeMillis();
                    mdRow = getStdMdRow(row, rowMeta);
                    List<Map<String, Object>> matchData = match(allDim, mdRow);
                    matchTime += System.currentTimeMillis() - startTime;
                    // 校验,记录错误信息
                    checkData(matchData);
                    startTime = System.currentTimeMillis();
                    // 写入校验表
                    this.writeTables(matchData, mdRow);
                    writeTime += System.currentTimeMillis() - startTime;
                }
            } finally {
                dataSet.close();
            }
            long startTime = System.currentTimeMillis();
            writeTablesFinal();
            writeTime += System.currentTimeMillis() - startTime;
        } catch (Throwable e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }
            status = DIBatchEnum.FAIL.getCode();
        }
        updateBatSql(mark, batchnumber, theDataSize, matchTime, writeTime, msg, status);
    }


    public void doOutput(int offset, String mark, int batchnumber, String convertTable) {
        this.primaryKey = _ctx.getCustomParam("primaryKey");
        int theDataSize = 0;
        long outPutTime = 0L;
        String msg = "";
        String status = DIBatchEnum.SUCCESS.getCode();
        try{
            BizTableRequest saveSql = buildSaveSql(convertTable, dbRoute);
            ValueList valueList = _ctx.getValueList();
            valueList.getValueList().clear();
            int minSize = offset - sendMqSizeOnece;
            long startTime = System.currentTimeMillis();
            DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(saveSql, "getSaveData");
            DataSet batchDataSet = dataSet.range(minSize, sendMqSizeOnece);
            try {
                while (batchDataSet.hasNext()) {
                    Row row = batchDataSet.next();
                    theDataSize++;
                    valueList.addValue(getValueItem(batchDataSet, row));
                    if (valueList.getValueList().size() >= outputSizeOnece) {
                        _ctx.setValueList(valueList);
                        _output.output();
                        valueList.getValueList().clear();
                    }
                }
            } finally {
                batchDataSet.close();
                dataSet.close();
            }
            _ctx.setValueList(valueList);
            _output.output();
            valueList.getValueList().clear();
            outPutTime += System.currentTimeMillis() - startTime;
        } catch (Throwable e) {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            if (msg.length() > 1910) {
                msg = msg.substring(0, 1900);
            }
            status = DIBatchEnum.FAIL.getCode();
        }

        Long olapTime = _ctx.getCustomParam(DIContextParam.OLAP_TIME);
        if (olapTime == null) {
            olapTime = 0L;
        }
        updateBatSql(mark, batchnumber, theDataSize, outPutTime - olapTime, olapTime, msg, status);
    }


    /**
     * 固定维度匹配
     *
     * @param allDims 所有维度
     * @param row     标准数据集行
     * @return
     */
    private List<Map<String, Object>> match(List<String> allDims, IRow row) {
        // 存储组合匹配结果
        List<Map<String, Object>> mappingMap = new ArrayList<>(10);
        // 固定维度匹配
        mappingMap.add(matchGroupMapping(row));
        // 全量组合匹配
        mappingMap.addAll(matchSpecialMapping(row));
        List<Map<String, Object>> targets = new ArrayList<>(10);
        mappingMap.forEach(t -> {
            targets.addAll(this.matchOtherMapping(t, allDims, row));
        });
        return targets;
    }

    /**
     * 其他匹配
     *
     * @param originalMap 组合匹配后结果
     * @param allDims     所有维度
     * @param row         标准数据集行
     * @return
     */
    protected List<Map<String, Object>> matchOtherMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        // 简单映射填充，如果同一维度匹配到多行时，需要新增多行
        List<Map<String, Object>> targetMapList = fillSimpleMapping(originalMap, allDims, row);
        for (Map<String, Object> targetMap : targetMapList) {
            // 默认值填充
            this.fillDefault(targetMap, allDims);
            // 匹配信息写入
            this.fillMatchResult(targetMap, allDims);
            // 度量写入
            this.fillMetric(targetMap, row);
        }
        return targetMapList;
    }


    /**
     * 简单直接映射填充，同一维度匹配到多条规则时可能返回多组结果
     *
     * @param originalMap 原数据集
     * @param allDims     所有维度
     * @param row         标准数据集行
     */
    protected List<Map<String, Object>> fillSimpleMapping(Map<String, Object> originalMap, List<String> allDims, IRow row) {
        List<Map<String, Object>> targetMapList = new ArrayList<>(10);
        targetMapList.add(originalMap);
        for (String dim : allDims) {
            targetMapList = this.fillSimpleMappingOneDim(targetMapList, dim, row);
        }
        return targetMapList;
    }

    protected List<Map<String, Object>> fillSimpleMappingOneDim(List<Map<String, Object>> originalMapList, String dim, IRow row) {
        List<Map<String, Object>> targetMapList = new ArrayList<>(10);
        List<DIMappedRow> simpleMapping = _ctx.getSimpleMappingByKey(dim);
        if (simpleMapping == null) {
            // 取不到匹配数据,复制一份
            targetMapList.addAll(originalMapList);
            return targetMapList;
        }
        // 仅一条“源 * → 目标 *”的透传规则时，直接在原行上匹配，不必逐规则生成增量
        if (isSingleRulePassThrough(simpleMapping)) {
            DIMappedRow simpleRow = simpleMapping.get(0);
            addMatchCount(dim);
            for (Map<String, Object> originalMap : originalMapList) {
                if (this.matchRow(row, simpleRow, originalMap)) {
                    targetMapList.add(originalMap);
                }
            }
            if (targetMapList.isEmpty()) {
                targetMapList.addAll(originalMapList);
            }
            return targetMapList;
        }

        String dimTarKey = tarKey(dim);
        Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(_ctx, row, dim);
        for (Map<String, Object> originalMap : originalMapList) {
            // 已经映射过的行不再处理
            if (originalMap.containsKey(dimTarKey)) {
                continue;
            }
            boolean dimMatchSuccess = false;
            // 每条命中规则的结果增量，匹配时不直接修改原行
            List<Map<String, Object>> deltas = new ArrayList<>(2);
            for (DIMappedRow simpleRow : simpleMapping) {
                // 不在可转换集合内的规则跳过
                if (idSetRes.p1 && !idSetRes.p2.contains(simpleRow.getId())) {
                    continue;
                }
                addMatchCount(dim);
                // 已有规则匹配成功时，跳过源为 * 的规则
                if (dimMatchSuccess && ALL.equals(simpleRow.getSrcMappedRow().get(0).getValue().get(0))) {
                    continue;
                }
                Map<String, Object> delta = new DeltaMap(originalMap);
                if (this.matchRow(row, simpleRow, delta)) {
                    dimMatchSuccess = true;
                    deltas.add(delta);
                }
            }
            // 一条命中时合并到原行，多条命中时每条生成一个分支
            if (deltas.size() == 1) {
                originalMap.putAll(deltas.get(0));
                targetMapList.add(originalMap);
            } else if (deltas.size() > 1) {
                for (Map<String, Object> delta : deltas) {
                    Map<String, Object> branch = new HashMap<>(originalMap);
                    branch.putAll(delta);
                    targetMapList.add(branch);
                }
            }
        }
        if (targetMapList.isEmpty()) {
            targetMapList.addAll(originalMapList);
        }
        return targetMapList;
    }

    /**
     * 判定该维度只有一条规则，且为“源 * → 目标 *”的无条件透传
     */
    private static boolean isSingleRulePassThrough(List<DIMappedRow> simpleMapping) {
        if (simpleMapping.size() != 1) {
            return false;
        }
        DIMappedRow rule = simpleMapping.get(0);
        List<DIMappedRowSrc> srcs = rule.getSrcMappedRow();
        List<DIMappedRowTar> tars = rule.getTarMappedRow();
        if (srcs == null || srcs.size() != 1 || tars == null || tars.size() != 1) {
            return false;
        }
        DIMappedRowSrc src = srcs.get(0);
        // 度量源会向结果写入 $metric$，不走透传
        if (DIIntegrationUtil.METRIC.equals(src.getKey())) {
            return false;
        }
        List<String> srcValues = src.getValue();
        return srcValues != null && srcValues.size() == 1 && ALL.equals(srcValues.get(0))
                && ALL.equals(tars.get(0).getValue());
    }

    /**
     * 默认值填充
     *
     * @param targetMap 目标数据集
     * @param allDims   所有维度
     */
    protected void fillDefault(Map<String, Object> targetMap, List<String> allDims) {
        Map<String, List<String>> defMapping = _ctx.getDefMapping();
        for (String dim : allDims) {
            String dimLowerTar = tarKey(dim);
            if (targetMap.containsKey(dimLowerTar)) {
                continue;
            }
            List<String> def = defMapping.get(dim);
            if (ObjectUtils.isEmpty(def)) {
                // 默认值未设置时，将matchingstatus设置成false
                targetMap.put("matchingstatus", false);
            } else {
                targetMap.put(dimLowerTar, def.get(0));
            }
        }
    }

    /**
     * 匹配信息写入
     *
     * @param targetMap 目标数据集
     * @param allDims   所有维度
     */
    protected void fillMatchResult(Map<String, Object> targetMap, List<String> allDims) {

        for (String dim : allDims) {
            String dimValue = D.s(targetMap.get(tarKey(dim)));
            if (org.apache.commons.lang3.StringUtils.isEmpty(dimValue)) {
                String msg = String.format(ResManager.loadKDString("目标“%s维度”匹配失败。", "EPDMDIIntegrationService_9",
                        "epm-epml-business"), dim);
                appendErrorMsg(targetMap, msg);
            } else {
                Set<String> filterMembers = filterDimMembersSet.get(dim);
                //不在方案维度筛选成员中
                if (filterMembers != null && !filterMembers.isEmpty()
                        && !filterMembers.contains(dimValue)) {
                    String msg = String.format(
                            ResManager.loadKDString("目标“%s维度”值不在过滤条件中。",
                                    "AbstractDIIntegrateService_3","epm-epml-business"), dim);
                    appendErrorMsg(targetMap, msg);
                }
            }
        }
    }

    private void appendErrorMsg(Map<String, Object> targetMap, String errorMsg) {
        targetMap.put("matchingstatus", false);
        String msg = (String) targetMap.getOrDefault("msg", "");
        msg = msg + errorMsg;
        targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
    }

    /**
     * 度量写入
     *
     * @param targetMap 目标数据集
     * @param row       标准数据集行
     */
    protected void fillMetric(Map<String, Object> targetMap, IRow row) {
        BigDecimal amount = null;
        Object singleMetricVal = row.get(singleMetric);
        if (singleMetricVal != null) {
            amount = singleMetricVal instanceof BigDecimal
                    ? (BigDecimal) singleMetricVal
                    : new BigDecimal(singleMetricVal.toString());
        }
        String text = null;
        Object textMetricVal = row.get(textMetric);
        if (textMetricVal != null) {
            text = textMetricVal instanceof Date ? DateTimeUtils.format((Date) textMetricVal, "yyyy-MM-dd HH:mm:ss") : textMetricVal.toString();
        }
        Object metric = targetMap.get(DIIntegrationUtil.METRIC);
        boolean isNull = false;
        boolean isZero = false;
        boolean isSpeAttr = false;//单据特殊度量
        if (metric != null && ((List<?>) metric).size() > 0) {
            isSpeAttr = true;
            amount = null;
            text = null;
            String metricStr = (String) ((List<?>) metric).get(0);
            if (taskId > 0) {
                metricStr = EPDMETLTaskHelper.getMidTableFieldName(taskId, metricStr);
            }
            Object metricO = row.get(metricStr);
            if (metricO == null || metricO.toString().length() == 0) {
                isNull = true;
            }
            try {
                amount = metricO != null ? metricO instanceof BigDecimal ? (BigDecimal) metricO
                        : new BigDecimal(metricO.toString()) : null;
                if (amount != null && BigDecimal.ZERO.compareTo(amount) == 0) {
                    isZero = true;
                }
            } catch (Throwable e) {
                log.error("(BigDecimal)metricO error:" + metricO);
            }
            
            if (metricO != null) {
                text = metricO instanceof Date ? DateTimeUtils.format((Date) metricO, "yyyy-MM-dd HH:mm:ss") : metricO.toString();
            }
            targetMap.remove(DIIntegrationUtil.METRIC);
        }
        if (!(isSpeAttr || textMetric != null && textMetric.length() != 0)) {
            // 度量未取到值时，设置实体为空；如果值为0且区分0与空参数关闭，设置实体为空
            if (amount == null) {
                isNull = true;
            } else {
                if (BigDecimal.ZERO.compareTo(amount) == 0) {
                    isZero = true;
                }
            }
        }
        String msg = (String) targetMap.getOrDefault("msg", "");
        if (isNull) {
            targetMap.put(entityDimKey, null);
            String curmsg = ResManager.loadKDString("度量值为空。", "EPDMDIIntegrationService_10", "epm-epml-business");
            msg = msg + curmsg;
            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
        } else if (isZero && !isDistinguish0AndNull) {
            targetMap.put(entityDimKey, null);
            String curmsg = ResManager.loadKDString("度量值为0。", "EPDMDIIntegrationService_11", "epm-epml-business");
            msg = msg + curmsg;
            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
        }
        boolean matched = (boolean) targetMap.get("matchingstatus");
        if (matched && amount != null) {
            Double weight = (Double) targetMap.get("weight");
            amount = amount.multiply(BigDecimal.valueOf(weight));
            amount = (boolean) targetMap.get("isNegate") ? amount.negate() : amount;
        }
        targetMap.remove("weight");
        targetMap.remove("isNegate");
        targetMap.put(singleMetricSuffix, amount);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(textMetric)) {
            targetMap.put(textMetricSuffix, text);
        }
    }

    /**
     * 固定维度匹配
     *
     * @param row 数据集行
     * @return
     */
    private Map<String, Object> matchGroupMapping(IRow row) {
        Map<String, Object> targetMap = new HashMap<>(40);
        targetMap.put("matchingstatus", true);
        targetMap.put("impid", row.get(primaryKey));
        targetMap.put("isNegate", false);
        targetMap.put("weight", 1.0);
        // 只匹配当前行可转换集合内的映射行
        Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(_ctx, row,"CombMapping");
        for (DIMappedRow maprow : mapRowsGroup) {
            if (idSetRes != null && idSetRes.p1 && !idSetRes.p2.contains(maprow.getId())) {
                continue;
            }
            addMatchCount("combine");
            // 规则匹配成功时才合并到结果，失败规则的部分结果不保留
            Map<String, Object> delta = new DeltaMap(targetMap);
            if (this.matchRow(row, maprow, delta)) {
                targetMap.putAll(delta);
                break;
            }
        }
        return targetMap;
    }

    /**
     * 匹配行,source为0to0情况在外部处理
     *
     * @param r         标准数据集行
     * @param mappedRow 固定映射定义
     * @param targetMap 结果集
     * @return 匹配成功：true；匹配失败：false
     */
    protected boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
        String starTar = "";
        // 规则匹配
        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            String srcKey = src.getKey();
            if (DIIntegrationUtil.METRIC.equals(srcKey)) {
                targetMap.put(DIIntegrationUtil.METRIC, src.getValue());
            } else {
                Object valueObj = r.get(srcKey);
                String v;
                if(valueObj == null){
                    v = "";
                } else if( valueObj instanceof String){
                    v = (String) valueObj;
                }else if (valueObj instanceof Date) {
                    v = DateTimeUtils.format((Date) valueObj, null, null, null);
                }
                else{
                    v = valueObj.toString();
                }
                if(StringUtils.isEmpty(v)){
                    v = ALL;
                }
                if(!ALL.equals(src.getValue().get(0)) && ALL.equals(v)){
                    return false;
                } else if(!ALL.equals(src.getValue().get(0))){
                    if(!DICompare.isMatch(src, v)){
                        return false;
                    }
                } else {
                    starTar = ALL.equals(v) ? "" : v;
                }
            }
        }
        // 获取目标values
        Long mappingId = 0L, mappingDimId = 0L;
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            String tarLowerNum = tarKey(dimNum);
            if (targetMap.get(tarLowerNum) != null) {
                continue;
            }
            mappingId = mappedRow.getId();
            mappingDimId = mappedRow.getDimId();
            String value = tar.getValue();
            if (ALL.equals(value)) {
                // *表示取源值对应的目标成员
                if (starTar == null || starTar.length() == 0) {
                    if (isMustInput(dimNum)) {
                        String msg = (String) targetMap.getOrDefault("msg", "");
                        msg = msg
                                + String.format(
                                ResManager.loadKDString("必录值“%1$s”为空。",
                                        "EPDMDIIntegrationService_14",
                                        "epm-epml-business"),
                                dimNum);
                        targetMap.put("msg",
                                msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                    }
                    return false;
                }
                //注意这里 starTar不能是null
                // 度量维度和泛基础维度按数据类型转为对象值，其他维度取目标成员编码
                if (!exButNotBaseSet.contains(dimNum) && !metricSet.contains(dimNum)) {
                    String fStarTar = starTar;
                    String fDimNum = dimNum;
                    String tarNumber = tarNumberCache.computeIfAbsent(dimNum + '\u0001' + starTar, k -> DIIntegrationUtil.getTarNumberByNum(_ctx, fDimNum, fStarTar));
                    targetMap.put(tarLowerNum, tarNumber == null ? "" : tarNumber);
                    if (tarNumber == null) {
                        if (starToDefault && !ObjectUtils.isEmpty(_ctx.getDefMapping().get(dimNum))) {
                            // 未匹配到成员时取默认值
                            targetMap.put(tarLowerNum, _ctx.getDefMapping().get(dimNum).get(0));
                        } else {
                            String msg = (String) targetMap.getOrDefault("msg", "");
                            msg = msg
                                    + String.format(
                                    ResManager.loadKDString(
                                            "目标维度“%1$s”不存在编码为“%2$s”的成员。",
                                            "EPDMDIIntegrationService_12",
                                            "epm-epml-business"),
                                    dimNum, starTar);
                            targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                        }
                    }
                } else {
                    String fStarTar = starTar;
                    String fDimNum = dimNum;
                    Object objValue = objValueCache.computeIfAbsent(dimNum + '\u0001' + starTar, k -> getObjectValue(fDimNum, fStarTar));
                    targetMap.put(tarLowerNum, objValue);
                }
            } else {
                if (IGNORE.equalsIgnoreCase(value)) {
                    String msg = (String) targetMap.getOrDefault("msg", "");
                    msg = msg
                            + String.format(ResManager.loadKDString("目标“%s维度”成员为IGNORE。",
                                    "EPDMDIIntegrationService_13", "epm-epml-business"), dimNum);
                    targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                }
                targetMap.put(tarLowerNum, value);
            }
            if (acctDimenSet.contains(dimNum)) {
                targetMap.put("isNegate", mappedRow.isNegate());
                targetMap.put("weight", mappedRow.getWeight());
            }
        }
        if (mappingId != 0) {
            @SuppressWarnings("unchecked")
            Set<String> mid = (Set<String>) targetMap.getOrDefault("mappingid", new HashSet<>());
            mid.add(mappingId + "-" + mappingDimId);
            targetMap.put("mappingid", mid);
        }
        return true;
    }

    /* 规则匹配的增量 map：写入只落在自身，读取时未命中则回落到原行；
       原行中的 Set 值经 getOrDefault 读取时拷贝为私有副本，避免修改原行。 */
    private static class DeltaMap extends HashMap<String, Object> {

        private static final long serialVersionUID = 1L;

        private final transient Map<String, Object> base;

        DeltaMap(Map<String, Object> base) {
            super(8);
            this.base = base;
        }

        @Override
        public Object get(Object key) {
            if (super.containsKey(key)) {
                return super.get(key);
            }
            return base.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key) || base.containsKey(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object getOrDefault(Object key, Object defaultValue) {
            if (super.containsKey(key)) {
                return super.get(key);
            }
            if (!base.containsKey(key)) {
                return defaultValue;
            }
            Object bv = base.get(key);
            if (bv instanceof Set) {
                // 可变 Set 拷贝为私有副本，后续修改不影响原行
                Set<Object> copy = new HashSet<>((Set) bv);
                super.put((String) key, copy);
                return copy;
            }
            return bv;
        }
    }

    protected Object getObjectValue(String dimNum, String starTar) {
        BizModelErDataTypeEnum dataType = getDataType(dimNum);
        Object objValue = null;
        if(starTar != null) {
            try{
                if (dataType == BizModelErDataTypeEnum.INTEGER) {
                    objValue = Integer.valueOf(starTar);
                } else if (dataType == BizModelErDataTypeEnum.LONG) {
                    objValue = Long.valueOf(starTar);
                } else if (dataType == BizModelErDataTypeEnum.NUMBER
                        || dataType == BizModelErDataTypeEnum.CURRENCY
                        || dataType == BizModelErDataTypeEnum.RATIO) {
                    objValue = D.n(starTar);
                } else if (dataType == BizModelErDataTypeEnum.DATETIME) {
                    objValue = DateTimeUtils.parseDate(starTar);
                } else {
                    objValue = starTar;
                }
            } catch (Exception e) {
                log.error("getObjectValue error:", e);
                throw new KDBizException(String.format(ResManager.loadKDString("数据转换失败，维度：%1$s，维度类型：%2$s，来源值：%3$s。","AbstractDIIntegrateService_4","epm-epml-business"),
                        dimNum, dataType.getDesc().toString(), starTar));
            }
        }
        return objValue;
    }

    protected BizModelErDataTypeEnum getDataType(String str) {
        Map<String, Object> attrMap = allDimAttrMap.get(str);
        return (BizModelErDataTypeEnum)attrMap.get("dataType");
    }

    /**
     * 全量组合匹配
     *
     * @param row 数据集行
     * @return
     */
    private List<Map<String, Object>> matchSpecialMapping(IRow row) {
        List<Map<String, Object>> targets = new ArrayList<>(10);
        Pair<Boolean, Set<Long>> idSetRes = DIIntegrationUtil.getConbineIdSet(_ctx, row,"SpecialCombMapping");
        for (DIMappedRow maprow : mapRowsSpecial) {
            if (idSetRes != null && idSetRes.p1 && !idSetRes.p2.contains(maprow.getId())) {
                continue;
            }
            Map<String, Object> targetMap = new HashMap<>(16);
            targetMap.put("matchingstatus", true);
            targetMap.put("impid", row.get(primaryKey));
            targetMap.put("isNegate", false);
            targetMap.put("weight", 1.0);
            if (this.matchRow(row, maprow, targetMap)) {
                targets.add(targetMap);
            }
        }
        return targets;
    }

    protected void addMatchCount(String key) {
        matchMap.merge(key, 1, Integer::sum);
    }


    /**
     * 标准行，键为小写字段名
     */
    private StdMdRow getStdMdRow(Row row, RowMeta rowMeta) {
        // 字段及小写字段名仅在 rowMeta 变化时重建
        if (cachedRowMeta != rowMeta) {
            cachedFields = rowMeta.getFields();
            cachedLowerNames = new String[cachedFields.length];
            for (int i = 0; i < cachedFields.length; i++) {
                cachedLowerNames[i] = cachedFields[i].getName().toLowerCase();
            }
            cachedRowMeta = rowMeta;
        }
        // 按装载因子预留容量，避免扩容
        StdMdRow mdRow = new StdMdRow(new HashMap<>((int) (cachedFields.length / 0.75f) + 1));
        for (int i = 0; i < cachedFields.length; i++) {
            Field field = cachedFields[i];
            Object v = row.get(i);
            // BigDecimal 统一经 D.n 规范化
            if (field.getDataType() == DataType.BigDecimalType) {
                v = D.n(v);
            }
            // 空值不放入；字符串类型的空值置为空格
            if (v != null && (!(v instanceof String) || !((String) v).isEmpty())) {
                mdRow.put(cachedLowerNames[i], v);
            } else if (field.getDataType() == DataType.StringType) {
                mdRow.put(cachedLowerNames[i], " ");
            }
        }
        return mdRow;
    }

    private void writeTables(List<Map<String, Object>> matchDatas, StdMdRow mdRow) {
        matchDatas.forEach(d -> {
            d.put("idnew", GlobalIdUtil.genGlobalLongId());
            if (writeMappingTrace) {
                writeMappingTable(d, executeId);
            }
            writeCheckTable(d, mdRow);
        });
    }

    private void writeTablesFinal() {
        if (writeMappingTrace) {
            writeMappingTableFinal();
        }
        // 写入检查表（业务匹配）
        writeCheckTableFinal();
    }

    private String getTarTable(String key) {
        Pair<String, String> tablePair = levelTable.get(key);
        if (tablePair == null) {
            String[] split = key.split(";");
            // 分布式锁，防止并发建表
            try (DLock lock = DLock.create("createPlan." + _ctx.getSchema().p1)) {
                lock.lock();
                try {
                    // 创建目标表
                    Pair<Boolean, Pair<String, String>> levelTablePair =
                        DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1,
                                        split[0], split[1]);
                    if (!levelTablePair.p1) {
                        DIDataHandleFactory
                            .getDataHandleService(_ctx.getSrcProduct().getNumber())
                            .doCreate(levelTablePair.p2, schemeDyn, split[0], split[1],
                                _ctx.getBusModel().p1, _ctx.getApp());
                    }
                    levelTable.put(key, levelTablePair.p2);
                    tablePair = levelTablePair.p2;
                    lock.unlock();
                } catch (Exception e) {
                    log.error("create table error", e);
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("创建表失败：%s",
                            "EPDMDIDataHandleService_1",
                            "epm-epml-business"),
                        e.getMessage()));
                } finally {
                    lock.unlock();
                }
            }
        }
        return tablePair.p2;
    }

    // 写入映射轨迹表
    private void writeMappingTableFinal() {
        if (obParamsMappingTable.size() <= 0) {
            return;
        }
        insertData(obParamsMappingTable, MAPPING_TABLE_FIELDS, "t_epdm_dimappingtrace",
            new DBRoute("epm.epdm"));
        obParamsMappingTable.clear();
    }

    protected void writeMappingTable(Map<String, Object> matchData, Long executeId) {
        StringBuilder sbMappingId = new StringBuilder();
        if (matchData.get("mappingid") == null) {
            return;
        }
        ((Set<String>) matchData.remove("mappingid")).forEach(
            mappingId -> sbMappingId.append(mappingId).append(";"));
        if (sbMappingId.length() <= 0) {
            return;
        }
        long id = GlobalIdUtil.genGlobalLongId();
        List<Object> l = new ArrayList<>(MAPPING_TABLE_FIELDS.size());
        l.add(id);
        l.add(_ctx.getSchema().p1);
        l.add(executeId);
        l.add(matchData.get("idnew"));
        l.add(sbMappingId.substring(0, sbMappingId.length() - 1));
        String year = (String)matchData.get(yearDim);
        if (StringUtils.isEmpty(year)) {
            return;
        }
        l.add(year);
        String period = (String)matchData.get(periodDim);
        if (StringUtils.isEmpty(period)) {
            return;
        }
        l.add(period);
        obParamsMappingTable.add(l.toArray());
        if (obParamsMappingTable.size() < insertSizeOnece) {
            return;
        }
        insertData(obParamsMappingTable, MAPPING_TABLE_FIELDS, "t_epdm_dimappingtrace",
            new DBRoute("epm.epdm"));
        obParamsMappingTable.clear();
    }

    /**
     * 子类重写
     * @param convertTable
     */
    protected void getSumDataSet(BizTableRequest sumSql, String convertTable) {
        Set<String> allTarDimLow = getAllTarDimLow();
        Map<String, Map<String, Object>> sumDataSet = new HashMap<>(16);
        // 查询数据
        try (DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(sumSql, "getSumDataSet")) {
            StringBuilder sb = new StringBuilder();
            List<String> allNeedTarDim = getAllNeedTarDim();
            Field[] rowMetaFields = dataSet.getRowMeta().getFields();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Map<String, Object> sumMap = new HashMap<>();
                for (Field field : rowMetaFields) {
                    String name = field.getAlias();
                    if ("summoney".equalsIgnoreCase(name)) {
                        sumMap.put("summoney", row.getBigDecimal(name));
                    } else if ("maxtext".equalsIgnoreCase(name)) {
                        sumMap.put("maxtext", row.get(name));
                    } else if (name.toLowerCase().startsWith("m_")) {
                        Object mvalue = row.get(name);
                        if (mvalue instanceof BigDecimal) {
                            // 不同精度的0统一为BigDecimal.ZERO
                            BigDecimal decimalValue = (BigDecimal) mvalue;
                            if (decimalValue.compareTo(BigDecimal.ZERO) == 0) {
                                mvalue = BigDecimal.ZERO;
                            }
                        }
                        sumMap.put(name.toLowerCase(), mvalue);
                    } else if ("maxfid".equalsIgnoreCase(name)) {
                        sumMap.put("maxfid", row.getLong(name));
                    } else {
                        String fieldName = name.substring(1, name.length() - 2).toLowerCase();
                        if (allTarDimLow.contains(fieldName)) {
                            tempSumMap.put(fieldName.toLowerCase(), turnStringValue(row.get(name)));
                        }
                    }
                }
                for (String dim : allNeedTarDim) {
                    sb.append(tempSumMap.get(dim.toLowerCase())).append('\u0001');
                }
                sumDataSet.put(sb.toString(), sumMap);
                sb.setLength(0);
                if (sumDataSet.size() > insertSizeOnece) {
                    BizTableRequest dataSql = buildDataSql(convertTable);
                    setGroupids(sumDataSet, dataSql);
                    // 更新汇总数据
                    this.updateSumData(sumDataSet, convertTable);
                    sumDataSet.clear();
                }

            }
        }
        if (sumDataSet.size() > 0) {
            BizTableRequest dataSql = buildDataSql(convertTable);
            setGroupids(sumDataSet, dataSql);
            // 更新汇总数据
            this.updateSumData(sumDataSet, convertTable);
            sumDataSet.clear();
        }
    }

    private String turnStringValue(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String)o;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal)o).stripTrailingZeros().toPlainString();
        } else if (o instanceof Double) {
            return ((Double)o).toString();
        } else if (o instanceof Integer) {
            return ((Integer)o).toString();
        } else if (o instanceof Long) {
            return ((Long)o).toString();
        } else if (o instanceof Date) {
            return DateTimeUtils.format((Date)o);
        }
        return o.toString();
    }


    protected void setGroupids(Map<String, Map<String, Object>> dataMap, BizTableRequest dataSql) {
        Set<String> allTarDimLow = getAllTarDimLow();
        try (DataSet dataSet = DIIntegrationUtil.getDataSetByRequest(dataSql, "setGroupids")) {
            StringBuilder sb = new StringBuilder();
            List<String> allNeedTarDim = getAllNeedTarDim();
            Field[] rowMetaFields = dataSet.getRowMeta().getFields();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> tempSumMap = new HashMap<>();
                Long idnew = 0L;
                for (Field field : rowMetaFields) {
                    if ("fidnew".equalsIgnoreCase(field.getName())) {
                        idnew = D.l(row.get(field.getName()));
                        continue;
                    }
                    String fieldName =
                        field.getName().substring(1, field.getName().length() - 2).toLowerCase();
                    if (allTarDimLow.contains(fieldName)) {
                        tempSumMap.put(fieldName.toLowerCase(),
                            turnStringValue(row.get(field.getName())));
                    }
                }
                // sb的拼接需要和dim保持对应才行
                for (String dim : allNeedTarDim) {
                    sb.append(tempSumMap.get(dim.toLowerCase())).append('\u0001');
                }
                String key = sb.toString();
                sb.setLength(0);
                if (dataMap.containsKey(key)) {
                    Map<String, Object> keymap = dataMap.get(key);
                    StringBuilder groupids = (StringBuilder) keymap.get("groupids");
                    if (groupids == null) {
                        groupids = new StringBuilder(16);
                        keymap.put("groupids", groupids);
                    }
                    groupids.append(idnew).append(",");
                }
            }
        }
    }

    /**
     * 生成自定义校验数据表字段
     *
     * @return
     */
    protected List<String> getCheckTableField() {
        List<String> fields = new ArrayList<>(20);
        allDim.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
        fields.add("idnew");
        fields.add("impid");
        fields.add("matchingstatus");
        fields.add("msg");
        fields.add("executeid");
        if (StringUtils.isNotEmpty(this.singleMetric)) {
            fields.add(singleMetricSuffix);
            fields.add(singleMetric + FILED_SUM + S_SUFFIX);
        }
        if (StringUtils.isNotEmpty(this.textMetric)) {
            fields.add(textMetricSuffix);
            fields.add(textMetric + FILED_SUM + S_SUFFIX);
        }
        fields.add("traceid");
        fields.add("olapstatus");
        return fields;
    }

    /**
     * 写入校验表缓存，达到批量大小时落库
     *
     * @param matchData 匹配数据
     */
    private void writeCheckTable(Map<String, Object> matchData, StdMdRow mdRow) {
        // 字段顺序需与校验表插入字段一致
        List<String> fields = checkTableFields;
        int idx_olap = fields.size() - 1;
        int totalSize = fields.size() + allSrcDims.size() + (isCkDataBase ? 1 : 0);
        boolean matched = D.x(matchData.get("matchingstatus"));
        boolean need = matched;
        matchData.put("executeid", executeId);
        matchData.put("olapstatus", null);
        matchData.put(singleMetricSumS, matchData.get(singleMetricSuffix));
        matchData.put(textMetricSumS, matchData.get(textMetricSuffix));
        if (matched && matchData.get("msg") == null) {
            matchData.put("traceid", matchData.get("idnew"));
        } else {
            matchData.put("traceid", null);
        }
        Object[] arr = new Object[totalSize];
        int idx = 0;
        String year = D.s(matchData.get(yearDim));
        String period = D.s(matchData.get(periodDim));
        if (matched) {
            for (String f : fields) {
                Object obj = matchData.get(f);
                arr[idx++] = obj;
                // 目标维度为空或IGNORE时不写入多维
                if (ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(D.s(obj))) {
                    if (f.endsWith(T_SUFFIX)) {
                        need = false;
                    }
                }
            }
        } else {
            for (String f : fields) {
                arr[idx++] = matchData.get(f);
            }
        }
        arr[idx_olap] = need;
        for (String f : allSrcDims) {
            arr[idx++] = mdRow.get(f.toLowerCase());
        }
        // 年期为空时不写入校验表
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(_ctx.getApp())) {
            if (org.apache.commons.lang3.StringUtils.isEmpty(year)
                    || org.apache.commons.lang3.StringUtils.isEmpty(period)) {
                writeYearPeriodErrLog(D.s(matchData.get("msg")));
                return;
            }
        } else {
            year = DIIntegrationUtil.getDefaultYearString();
            period = DIIntegrationUtil.getDefaultPeriodString();
        }
        if (isCkDataBase) {
            arr[idx] = matchData.get("idnew");//$sys_primary
        }
        List<Object[]> obParamsCheckTable = obParamsCheckTableMap.computeIfAbsent(year + ";" + period,e->new ArrayList<>());
        obParamsCheckTable.add(arr);
        obParamsCheckTableMapSize++;
        if (obParamsCheckTableMapSize < insertSizeOnece) {
            return;
        }
        this.writeCheckTableFinal();
    }


    private void writeCheckTableFinal() {
        if (obParamsCheckTableMapSize <= 0) {
            return;
        }
        List<String> insertFields = getCheckTableInsertFields();
        for (Map.Entry<String, List<Object[]>> map : obParamsCheckTableMap.entrySet()) {
            List<Object[]> obParamsCheckTable = map.getValue();
            String table = getTarTable(map.getKey());
            insertData(obParamsCheckTable, insertFields, table, dbRoute);
            obParamsCheckTable.clear();
        }
        obParamsCheckTableMapSize = 0;
    }

    private List<String> getCheckTableInsertFields() {
        List<String> fields = Lists.newArrayList(checkTableFields);
        fields.addAll(
                allSrcDims.stream().map(dim -> dim.toLowerCase() + S_SUFFIX).collect(Collectors.toList()));
        if (isCkDataBase) {
            fields.add("_sys_primary");
        }
        List<String> insertFields = new ArrayList<>(fields.size());
        fields.forEach(f -> insertFields.add("f" + f));
        return insertFields;
    }

    public void writeYearPeriodErrLog(String msg) {
        String yearErrorLog = ResManager.loadKDString("多维转换表是按财年、期间进行分表，财年、期间无法匹配目标维度，数据无法进入转换表。\n",
                "AbstractDIIntegrateService_2","epm-epml-business");
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String)_ctx.getCustomParam("spendTimeMessage");
        if (!outputSpend.contains(yearErrorLog)) {
            outputSpend = outputSpend + yearErrorLog + msg;
            _ctx.putCustomParam("spendTimeMessage", outputSpend);
        }
    }

    protected void handleSums() {

        this.levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1);
        for (Map.Entry<String, Pair<String, String>> map : levelTable.entrySet()) {
            String convertTable = map.getValue().p2;
            BizTableRequest sumSql = buildSumSql(convertTable);
            this.getSumDataSet(sumSql, convertTable);
        }
    }

    /**
     *
     * @param dataSet
     * @param row
     * @return
     */
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        return new ValueItem();
    }

    /**
     * 子类重写
     * @param convertTable
     * @return
     */
    protected BizTableRequest buildSumSql(String convertTable) {
        return null;
    }

    /**
     * 子类重写
     * @return
     */
    protected Set<String> getAllTarDimLow() {
        return new HashSet<>(16);
    }

    /**
     * 子类重写
     * @return
     */
    protected List<String> getAllNeedTarDim() {
        return new ArrayList<>(16);
    }

    /**
     * 子类重写
     * @param dim
     * @return
     */
    protected boolean isMustInput(String dim) {
        return false;
    }

    /**
     * 子类重写
     * @param value
     */
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        return new ArrayList<>(16);
    }

    protected BizTableRequest buildDataSql(String convertTable) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        Set<String> allTarDim = _ctx.getAllTarDim();
        for (String str : allTarDim) {
            String field = "f" + str + T_SUFFIX;
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(),field.toLowerCase());
            selects.add(selectField);
        }
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>(16);
        QFilter filter = new QFilter("fexecuteid","=",executeId);
        QFilter filter1 = new QFilter("fmatchingstatus","=",'1');
        filters.add(filter);
        filters.add(filter1);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }

    /**
     * 更新汇总数据
     *
     */
    protected void updateSumData(Map<String, Map<String, Object>> dataSet, String convertTable) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = dataSet.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            Map<String, Object> value = next.getValue();
            List<Pair<String, Object[]>> updateSql = buildUpdateSql(value, convertTable);
            for (Pair<String, Object[]> sql : updateSql) {
                DB.execute(dbRoute, sql.p1.toLowerCase(), sql.p2);
            }
            iterator.remove();
        }
    }

    /**
     * 取值保存多维
     *
     */
    protected void outputData() {
        String mark = UUID.randomUUID().toString();
        for (Map.Entry<String, Pair<String, String>> map : levelTable.entrySet()) {
            String convertTable = map.getValue().p2;
            int size = getSaveCount(convertTable);
            batchDistribute(mark, size, sendMqSizeOnece, BATCHTYPE_OUTPUT, convertTable, map.getKey());
        }
        Integer[] dataResArr = this.getDataResArr(mark, BATCHTYPE_OUTPUT);
        _ctx.putCustomParam(DIContextParam.INSERTOLAP_COUNT, dataResArr[0]);
    }

    private int getSaveCount(String convertTable) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid","=",executeId);
        QFilter filter1 = new QFilter("fmatchingstatus","=","1");
        QFilter filter2 = QFilter.of("fidnew = ftraceid");
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getCountByRequest(tableRequest);
    }

    /**
     * 清数据
     */
    protected void clearData() {
        String errorStr="";
        String errorSign = ResManager.loadKDString("清数错误：","AbstractDIIntegrateService_1","epm-epml-business");
        try {
            CleanDataContext cleanDataContext = this.loadDataCleanContext();
            if (cleanDataContext != null) {
                QFilter qFilter = cleanDataContext.getQFilter();
                Map<String, List<MemberScope>> dimMemScopes = cleanDataContext.getDimMemScopes();
                errorStr = String.format(ResManager.loadKDString("清数范围中组合为：%1$s ;指定范围为：%2$s。","EPDMDIIntegrationUtil_0","epm-epml-business"),JSON.toJSONString(dimMemScopes),qFilter == null ? "" : qFilter.toString());
                String appNumber = (String) cleanDataContext.getCustomParams().get("appNumber");
                if (appNumber == null) {
                    appNumber = _ctx.getApp();
                }
                EpbsOperationResult<Map<String,String>> result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(appNumber)).clearModelData(cleanDataContext);
                Map<String,String> errorMap = result.getData();
                if (errorMap != null && !errorMap.isEmpty()) {
                    errorStr += errorSign + errorMap;
                }
                if (!result.isSuccess()) {
                    throw new KDBizException(result.getMsg());
                }
            }
        }  catch (Exception e) {
             errorStr += errorSign + e.getMessage();
             throw e;
        } finally {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorStr)) {
                _ctx.putCustomParam("clearDataScope", errorStr);
            }
        }
    }

    protected CleanDataContext loadDataCleanContext() {
        CleanDataContext context = null;
        Map<String, List<String>> paramMembers =  getSpecialDimMembers();
        Map<String, List<String>> dyParamValues =  getDyParamValues();
        if (AppTypeEnum.CM.getAppNum().equals(_ctx.getApp())) {
            context = loaBcmCleanDataContext(dyParamValues);
        } else if (AppTypeEnum.EMR.getAppNum().equals(_ctx.getApp()) || org.apache.commons.lang3.StringUtils.isEmpty(_ctx.getApp())) {
            context = loaEmrCleanDataContext(paramMembers, dyParamValues);
        } else if (AppTypeEnum.BGMD.getAppNum().equals(_ctx.getApp())) {
            // eb同bcm
            context = loaEbOrBcmCleanDataContext(dyParamValues);
        }

        if (context != null) {
            Map<String, List<MemberScope>> dimMemScopes = context.getDimMemScopes();
            Map<String, List<MemberScope>> cleanDimMemScopes = context.getCleanDimMemScopes();
            for (Map.Entry<String, List<String>> entry : paramMembers.entrySet()) {
                List<MemberScope> memberScopes =  new ArrayList<>(16);
                for (String member : entry.getValue()) {
                    MemberScope memberScope =  MemberScope.of(-1l, member, RangeEnum.ONLY.getIndex(), true);
                    memberScopes.add(memberScope);
                }
                if (!memberScopes.isEmpty()) {
                    cleanDimMemScopes.remove(entry.getKey());
                }
                dimMemScopes.put(entry.getKey(), memberScopes);
            }
            dimMemScopes.putAll(cleanDimMemScopes);
            context.getIgnoreDimFields().forEach(dimMemScopes::remove);
            // 释放
            cleanDimMemScopes.clear();
        }
        return context;
    }

    private CleanDataContext loaEbOrBcmCleanDataContext(Map<String, List<String>> dyParamValues) {
        CleanDataContext context = null;
        String schemaNumber = _ctx.getSchema().p2;
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("epdm_etl_task",
                "clearrangevalue,importmode,params.param_number",
                new QFilter("number", "=", schemaNumber).toArray());
        if (taskObj != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(taskObj.getString("importmode"))) {
            String clearRangeValue = taskObj.getString("clearrangevalue");
            try {
                DynamicObjectCollection paramRows = taskObj.getDynamicObjectCollection("params");
                List<String> paramNumbers = paramRows.stream().map(row -> row.getString("param_number")).collect(Collectors.toList());
                List<Item> itemList = org.apache.commons.lang3.StringUtils.isEmpty(clearRangeValue) ? new ArrayList<>(16) : (List<Item>) ObjectSerialUtil.parseObject4Nested(clearRangeValue, List.class, new Class[]{Item.class});
                context = new CleanDataContext(_ctx.getModel().p1, _ctx.getBusModel().p1);
                for (Item item : itemList) {
                    List<Range> valList = item.getValList();
                    if (valList != null) {
                        List<MemberScope> memberScopes =  new ArrayList<>(valList.size());
                        for (Range range : valList) {
                            if (range instanceof FieldRange) {
                                FieldRange fieldRange = (FieldRange) range;
                                String paramVal = fieldRange.getParamValue();
                                if (org.apache.commons.lang3.StringUtils.isNotEmpty(paramVal)) {
                                    FieldRangeValueResolver.ResolveResult result =
                                            FieldRangeValueResolver.resolveParam(paramVal, FieldConditionEnum.IN.getCode(), dyParamValues , paramNumbers);
                                    Object compareVal = result.getValue();
                                    if (compareVal instanceof List) {
                                        for (Object memberNumber : (List<?>) compareVal) {
                                            MemberScope memberScope =
                                                    MemberScope.of(-1L, (String) memberNumber, RangeEnum.ONLY.getIndex(), true);
                                            memberScopes.add(memberScope);
                                        }
                                    } else {
                                        MemberScope memberScope =
                                                MemberScope.of(-1L, (String) compareVal, RangeEnum.ONLY.getIndex(), true);
                                        memberScopes.add(memberScope);
                                    }
                                }
                            } else {
                                MemberRange member = (MemberRange) range;
                                MemberScope memberScope =
                                        MemberScope.of(IDUtils.toLong(member.getMemberId()), member.getMemberNumber(),
                                                member.getScope(), member.isMember());
                                memberScopes.add(memberScope);
                            }
                        }
                        context.getCleanDimMemScopes().put(item.getNumber(), memberScopes);
                    }
                }
            } catch (Exception e) {
                log.error("解析数据清理范围出错" + schemaNumber, e);
                throw new KDBizException(ResManager.loadKDString("解析数据清理范围出错:%s", "AbstractDIIntegrateService_5", "epm-epml-business", e.getMessage()));
            }
        }
        return context;
    }

    /**
     *
     * @param dyParamValues
     */
    private CleanDataContext loaBcmCleanDataContext(Map<String, List<String>> dyParamValues) {
        CleanDataContext context = loaEbOrBcmCleanDataContext(dyParamValues);
        //数据源全量替换时触发的参数
        if (context == null) {
            Long replaceImportMode = DIIntegrationUtil.getReplaceImportMode(_ctx.getSchema().p1);
            if (! Objects.isNull(replaceImportMode)) {
                context = new CleanDataContext(_ctx.getModel().p1, _ctx.getBusModel().p1);
                Map<String, List<MemberScope>> otherDimMemberRange =
                        DIIntegrationUtil.selOtherDimMemberRange(replaceImportMode);
                context.getCleanDimMemScopes().putAll(otherDimMemberRange);
            }
        }
        if (context != null) {
            context.getIgnoreDimFields().addAll(metricSet);
        }
        return context;
    }

    /**
     *
     * @param paramMembers
     * @param dyParamValues
     * @return
     */
    private CleanDataContext loaEmrCleanDataContext(Map<String, List<String>> paramMembers, Map<String, List<String>> dyParamValues) {
        CleanDataContext context = null;
        String schemaNumber = _ctx.getSchema().p2;
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("epdm_etl_task",
                "clearrangevalue,datamodetar,importmode,preclear,params.param_number",
                new QFilter("number", "=", schemaNumber).toArray());
        if (taskObj != null && (ISImpModeEnum.REPLACEIMPORT.getCode().equals(taskObj.getString("importmode")) || taskObj.getBoolean("preclear"))) {
            Long dataModelId = taskObj.getLong("datamodetar.id");
            MDModel mdModel = DataModelServiceHelper.get().queryDataModelBizExtByPreModel(dataModelId);
            if (mdModel != null) {
                String clearRangeValue = taskObj.getString("clearrangevalue");
                EpbsModelCache modelCache = ModelCacheHelper.get(mdModel.getModelId());
                BizModelBean bizModel = modelCache.getBizModelById(mdModel.getBusModelId());
                List<Item> itemList = EPDMETLTaskHelper.parseRangeItemList(clearRangeValue, bizModel, AppTypeEnum.EMR.getAppNum());
                if (bizModel != null) {
                    Map<String, QFilter> filters = new HashMap<>(16);
                    Map<String, List<MemberScope>> dimMemberRange =  new HashMap<>(16);
                    DynamicObjectCollection paramRows = taskObj.getDynamicObjectCollection("params");
                    List<String> paramNumbers = paramRows.stream().map(row -> row.getString("param_number")).collect(Collectors.toList());
                    for (Item item : itemList) {
                        String fieldNumber = item.getNumber();
                        IBizModelDim bizModelDim = bizModel.getBizModelDimMap().get(fieldNumber);
                        if (bizModelDim != null) {
                            List<Range> valList = item.getValList();
                            if (valList != null && !valList.isEmpty()) {
                                if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
                                    List<MemberScope> memberScopes =  new ArrayList<>(16);
                                    for (Range member : valList) {
                                        if (member instanceof FieldRange) {
                                            FieldRange fieldRange = (FieldRange) member;
                                            String paramVal = fieldRange.getParamValue();
                                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(paramVal)) {
                                                FieldRangeValueResolver.ResolveResult result =
                                                        FieldRangeValueResolver.resolveParam(paramVal, FieldConditionEnum.IN.getCode(),dyParamValues, paramNumbers);
                                                Object compareVal = result.getValue();
                                                if (compareVal instanceof List) {
                                                    for (Object memberNumber : (List<?>) compareVal) {
                                                        MemberScope memberScope =
                                                                MemberScope.of(-1L, (String) memberNumber, RangeEnum.ONLY.getIndex(), true);
                                                        memberScopes.add(memberScope);
                                                    }
                                                } else {
                                                    MemberScope memberScope =
                                                            MemberScope.of(-1L, (String) compareVal, RangeEnum.ONLY.getIndex(), true);
                                                    memberScopes.add(memberScope);
                                                }
                                            }
                                        } else {
                                            MemberRange rangeMember = (MemberRange) member;
                                            MemberScope memberScope =
                                                    MemberScope.of(IDUtils.toLong(rangeMember.getMemberId()), rangeMember.getMemberNumber(),
                                                            rangeMember.getScope(), true);
                                            memberScopes.add(memberScope);
                                        }
                                    }
                                    dimMemberRange.put(bizModelDim.getNumber(), memberScopes);
                                } else if (bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND) {
                                    List<QFilter> qList = new ArrayList<>(valList.size());
                                    for (Range range : valList) {
                                        FieldRange dimRange = (FieldRange)range;
                                        FieldConditionEnum scopeType = FieldConditionEnum.getEnumFromCode(D.s(dimRange.getScope()));
                                        String scopeCode = String.valueOf(dimRange.getScope());
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(dimRange.getParamValue())) {
                                            FieldRangeValueResolver.ResolveResult result =
                                                    FieldRangeValueResolver.resolveParam(dimRange.getParamValue(), scopeCode, dyParamValues,paramNumbers);
                                            Object compareVal = result.getValue();
                                            compareVal = scopeType.wrapValue(compareVal);
                                            qList.add(new QFilter(bizModelDim.getNumber(), scopeType.getCondition(), compareVal));
                                        } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(dimRange.getValueStr())) {
                                            Object compareVal = DataCompareUtils.trans2GivenDataType(dimRange.getValueStr(), bizModelDim.getDataType());
                                            compareVal = scopeType.wrapValue(compareVal);
                                            QFilter qFilter = new QFilter(bizModelDim.getNumber(), scopeType.getCondition(), compareVal);
                                            qList.add(qFilter);
                                        }
                                    }
                                    if (!qList.isEmpty()) {
                                        QFilter firstQ = qList.remove(0);
                                        for (QFilter q : qList) {
                                            firstQ = firstQ.and(q);
                                        }
                                        filters.put(bizModelDim.getNumber(), firstQ);
                                    }
                                }

                            }

                        }
                    }
                    context = new CleanDataContext(mdModel.getModelId(), mdModel.getBusModelId());
                    if (! dimMemberRange.isEmpty()) {
                        context.getCleanDimMemScopes().putAll(dimMemberRange);
                    }
                    // 数据模型字段与源字段不同时，参数成员改按源字段归类
                    List<DataModelFieldBean> dataModelFieldList = DataModelServiceHelper.get().getDataModelFieldList(dataModelId);
                    for (DataModelFieldBean field : dataModelFieldList) {
                        String fieldStr = field.getField();
                        String srcField = field.getSrcField();
                        if (!org.apache.commons.lang3.StringUtils.equals(fieldStr, srcField) && !org.apache.commons.lang3.StringUtils.isEmpty(srcField)) {
                            List<String> remove = paramMembers.remove(fieldStr);
                            if (remove != null) {
                                paramMembers.put(srcField, remove);
                            }
                        }
                    }
                    // 非普通维度从参数成员中移除，扩展维度未设置过滤时转为 in 过滤条件
                    Iterator<Map.Entry<String, List<String>>> iterator = paramMembers.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<String>> next = iterator.next();
                        String key = next.getKey();
                        List<String> value = next.getValue();
                        IBizModelDim bizModelDim = bizModel.getBizModelDimMap().get(key);
                        if (bizModelDim != null && bizModelDim.getMdDimType() != MDDimTypeEnum.NORMAL) {
                            if (bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND && !filters.containsKey(key)) {
                                filters.put(key, new QFilter(key, "in", value));
                            }
                            iterator.remove();
                        }
                    }
                    if (!filters.isEmpty()) {
                        QFilter filter = null;
                        for (QFilter qFilter : filters.values()) {
                            if (filter == null) {
                                filter = qFilter;
                            } else {
                                filter = filter.and(qFilter);
                            }
                        }
                        context.setQFilter(filter);
                    }
                    // 标记清数所属应用
                    context.getCustomParams().put("appNumber", AppTypeEnum.EMR.getAppNum());
                }
            }

        }
        return context;
    }

    private Map<String, List<String>> getDyParamValues() {
        Map<String, List<String>> dyParamValues = new HashMap<>(16);
        Map<String, Object> dyParams = _ctx.getCustomParam("dyParamValues");
        if (dyParams != null) {
            dyParams.forEach((key, value) -> {
                if (value instanceof String) {
                    if (kd.epm.epbs.common.util.StringUtils.isNotEmpty((String) value)) {
                        List<String> values = new ArrayList<>(16);
                        for (String val : ((String) value).split(",")) {
                            if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(val)) {
                                values.add(val.trim());
                            }
                        }
                        if (!values.isEmpty()) {
                            dyParamValues.put(key, values);
                        }
                    }
                }
            });
        }
        return dyParamValues;
    }

    /**
     * 方案中组织、财年、期间及其他目标维度的指定成员
     */
    private Map<String, List<String>> getSpecialDimMembers() {
        Map<String, List<String>> specialDimMembers = new HashMap<>(16);

        specialDimMembers.putAll(_ctx.getOrg());
        specialDimMembers.putAll(_ctx.getFy());
        specialDimMembers.putAll(_ctx.getPeriod());
        specialDimMembers.putAll(_ctx.getOtherTarDim());
        return specialDimMembers;
    }

    /**
     * 子类覆盖
     * @param convertTable
     * @param dbRoute
     * @return
     */
    protected BizTableRequest buildSaveSql(String convertTable, DBRoute dbRoute) {
        BizTableRequest tableRequest = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(singleMetric)) {
            String field = "f" + singleMetric + FILED_SUM + S_SUFFIX;
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(),field.toLowerCase());
            selects.add(selectField);
        }
        if (StringUtils.isNotEmpty(textMetric)) {
            String field = "f" + textMetric + FILED_SUM + S_SUFFIX;
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(),field.toLowerCase());
            selects.add(selectField);
        }
        Set<String> allTarDim = _ctx.getAllTarDim();
        for (String str : allTarDim) {
            String field = "f" + str + T_SUFFIX;
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(field.toLowerCase(),field.toLowerCase());
            selects.add(selectField);
        }
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField("fidnew", "fidnew");
        selects.add(selectField);

        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid","=",executeId);
        QFilter filter1 = new QFilter("fmatchingstatus","=",'1');
        QFilter filter2 = QFilter.of("fidnew = ftraceid");
        filters.add(filter);
        filters.add(filter1);
        filters.add(filter2);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        tableRequest.setOrderBy("fidnew");
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }

    /**
     * 集成前准备
     */
    protected void beforeExecute() {
        check();
        // 1.从源进行导入(如果有需要的话)
        DIImportDataFactory.getImportDataService(_ctx.getSrcProduct().getNumber())
                .importData(_ctx.getApp(), _ctx.getSchema().p1, executeId,
                        _ctx.getModel().p1);
        this.writeFilterLog2Ctx();
    }

    /**
     * 获取数据提供者
     * 
     * @return
     */
    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIDataProvider(_ctx);
    }

    protected void afterExecute() {
        releaseSpace();
    }

    /**
     * 释放空间
     */
    private void releaseSpace() {
        _ctx.clearAllMapping();
        _ctx.setValueList(null);
    }

    public void setOutput(DIIOutput output) {
        this._output = output;
    }

    protected abstract DIIOutput getOutput();

    /**
     * 校验
     */
    protected void check() {
        if (_provider == null) {
            throw new InValidateParamIntegrateException("integrate provider is null");
        }
        if (_output == null) {
            throw new InValidateParamIntegrateException("integrate output is null");
        }
    }

    protected IDIDataProvider<IDataSet<IRow>> _provider;

    protected DIIOutput _output;

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, AbstractDIIntegrateService.class);


    public void appendSpendTimeMessage(StopWatch sw, StringBuilder sb, String message) {
        sw.split();
        sb.append(message).append(sw.toSplitString()).append(';');
        sw.reset();
        sw.start();
    }

    protected void writeFilterLog2Ctx() {
        String filterLog = String.format(ResManager.loadKDString("过滤条件为：%s\n","EPDMAbstractDIIntegrateService_0","epm-epml-business"), _ctx.getBatNo());
        _ctx.putCustomParam("spendTimeMessage", filterLog);
    }

    public void insertData(List<Object[]> obParams, List<String> fieldList, String table, DBRoute dbRouteCur) {
        if (obParams.isEmpty()) {
            return;
        }
        String fields = org.apache.commons.lang3.StringUtils.join(fieldList.toArray(), ",");
        StringBuilder fieldsInx = new StringBuilder();
        int size = fieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = i == size - 1 ? "" : ",";
            fieldsInx.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + fields + ") values(" + fieldsInx + ")";
        // 每批内再按固定大小分块执行
        int dbBatchChunk = 5000;
        Function<List<Object[]>, List<Integer>> processFunction = k -> {
            List<Integer> allResult = new ArrayList<>(k.size());
            for (int start = 0; start < k.size(); start += dbBatchChunk) {
                int end = Math.min(start + dbBatchChunk, k.size());
                List<Object[]> chunk = k.subList(start, end);

                int[] result = DB.executeBatch(dbRouteCur, insertSql, chunk);
                for (int r : result) {
                    allResult.add(r);
                }
            }
            return allResult;
        };
        BatchProcessHelper.batchHandle(obParams, 20000, processFunction, 0, 2);
    }

    protected Integer getDataCount() {
        BizTableRequest tableRequest = new BizTableRequest(importTable, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        String primaryKey = _ctx.getCustomParam("primaryKey");
        BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(primaryKey.toLowerCase(),primaryKey.toLowerCase());
        selects.add(selectField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fbatchno", "=", _ctx.getBatNo());
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getCountByRequest(tableRequest);
    }

    private int getConfigSize(String configNumber,int defaultSize) {
        String configSize = (String)ParamSettingServiceHelper.getString(0L, configNumber);
        if (org.apache.commons.lang3.StringUtils.isEmpty(configSize) || Integer.parseInt(configSize) < 0) {
            return defaultSize;
        }
        return Integer.parseInt(configSize);
    }

    protected void batchDistribute(String mark, int size, int sizeOnece, String batchType, String convertTable, String period) {
        int part = size % sizeOnece;
        int times = size / sizeOnece;
        if (part > 0) {
            times++;
        }
        // 输出时批次号从1开始，需多计一批
        if (BATCHTYPE_OUTPUT.equals(batchType)) {
            times++;
            mark = mark + "_" + period;
        }
        List<Map<String, Map<String, Object>>> mqMapList =  new ArrayList<>(times);
        List<DynamicObject> batStatusList =  new ArrayList<>(times);
        for(int i = 1; i < times; i++) {
            Map<String, Map<String, Object>> mqMap = new HashMap<>(3);
            Map<String, Object> contentMap = this.getContentMap();
            Map<String, Object> paramMap = this.getParamMap(i, mark, batchType, sizeOnece, convertTable);
            mqMap.put("paramMap", paramMap);
            mqMap.put("contentMap", contentMap);
            mqMapList.add(mqMap);
            DynamicObject batstatus = getBatStatus(mark, i);
            batStatusList.add(batstatus);
        }
        if (batStatusList.size() > 0) {
            SaveServiceHelper.save(batStatusList.toArray(new DynamicObject[0]));
        }
        if (mqMapList.size() > 0) {
            for (Map<String, Map<String, Object>> mqMap : mqMapList) {
                String app = _ctx.getApp();
                String mqMapStr = ObjectSerialUtil.toByteSerialized(mqMap);
                if (AppTypeEnum.EMR.getAppNum().equals(app)) {
                    log.info("EMR publishDIMessage:" + JSONObject.toJSONString(mqMap));
                    MQCommonPublisher.publishDIDataIntegrationBat(mqMapStr);
                } else if (AppTypeEnum.CM.getAppNum().equals(app)) {
                    EpbsOperationResult result = AppBizServiceHelper.proxy(AppTypeEnum.getEnumByAppnum(app)).publishDIMessage(mqMapStr);
                    log.info("CM publishDIMessage result:" + JSONObject.toJSONString(result));
                } else if (AppTypeEnum.BGMD.getAppNum().equals(app)) {
                    Object o = DispatchServiceHelper.invokeBizService("epm","epdm", "EtlTaskMsService",
                            "exeDIIntegrationBat", new Object[]{mqMapStr});
                    log.info("CM publishDIMessage result:" + JSONObject.toJSONString(o));
                } else {
                    log.info("EMR publishDIMessage:" + JSONObject.toJSONString(mqMap));
                    MQCommonPublisher.publishDIDataIntegrationBat(mqMapStr);
                }
            }
        }
    }

    private DynamicObject getBatStatus(String mark, int batNumber) {
        DynamicObject batstatus = BusinessDataServiceHelper.newDynamicObject("epdm_dibatchstatus");
        batstatus.set("executeid", executeId);
        batstatus.set("mark", mark);
        batstatus.set("scheme", _ctx.getSchema().p1);
        batstatus.set("batchnumber", batNumber);
        batstatus.set("createtime", new Date());
        batstatus.set("id", GlobalIdUtil.genGlobalLongId());
        batstatus.set("status", DIBatchEnum.START.getCode());
        return batstatus;
    }

    private Map<String, Object> getParamMap(int index, String mark, String batchType, int sizeOnece, String convertTable) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("singlemetric", _ctx.getCustomParam("singlemetric"));
        paramMap.put("textfield", _ctx.getCustomParam("textfield"));
        paramMap.put("targtype", targtype);
        paramMap.put(DIContextParam.EXEID, _ctx.getCustomParam(DIContextParam.EXEID));
        paramMap.put("offset", index * sizeOnece);
        paramMap.put("batchNumber", index);
        paramMap.put("mark", mark);
        paramMap.put("batchType", batchType);
        paramMap.put("convertTable", convertTable);
        return paramMap;
    }

    private Map<String, Object> getContentMap() {
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("modelId", _ctx.getModel().p1);
        contentMap.put("modelName", _ctx.getModel().p2);
        contentMap.put("busModelId", _ctx.getBusModel().p1);
        contentMap.put("busModelName", _ctx.getBusModel().p2);
        contentMap.put("schemeId", _ctx.getSchema().p1);
        contentMap.put("schemeName", _ctx.getSchema().p2);
        contentMap.put("org", _ctx.getOrg());
        contentMap.put("year", _ctx.getFy());
        contentMap.put("period", _ctx.getPeriod());
        contentMap.put("app", _ctx.getApp());
        contentMap.put("batNo", _ctx.getBatNo());
        return contentMap;
    }

    protected Integer[] getDataResArr(String mark, String batchType) {
        QFilter[] filters = {
                new QFilter("executeid", "=", executeId),
                new QFilter("mark", "=", mark)
        };
        // 只能是输出时
        if (BATCHTYPE_OUTPUT.equals(batchType)) {
            filters = new QFilter[]{
                    new QFilter("executeid", "=", executeId),
                    new QFilter("mark", "like", mark + "_%")
            };
        }
        Integer[] res = {0,0,0};
        // 初始sleep时间 200ms
        long sleepMs = 200;
        // 最大sleep时间 5s
        long maxSleepMs = 5000L;
        while (true) {
            DynamicObjectCollection data = QueryServiceHelper.query("epdm_dibatchstatus", "datasize,matchtime,savetime,status,msg", filters);
            boolean isComplete = true;
            res = new Integer[]{0,0,0};
            for (DynamicObject obj : data) {
                String status = obj.getString("status");
                // 只要存在执行中的，即循环等待
                if (DIBatchEnum.START.getCode().equals(status)) {
                    isComplete = false;
                    break;
                } else if (DIBatchEnum.SUCCESS.getCode().equals(status)) {
                    res[0] += obj.getInt("datasize");
                    res[1] +=  obj.getInt("matchtime");
                    res[2] += obj.getInt("savetime");
                } else if (DIBatchEnum.FAIL.getCode().equals(status)) {
                    throw new KDBizException(obj.getString("msg"));
                }
            }
            if (isComplete) {
                return res;
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                log.error("DIIntegrationService InterruptedException", e);
                throw new KDBizException("Thread  InterruptedException");
            }
            sleepMs = Math.min(sleepMs * 2, maxSleepMs);
        }

    }

    protected void updateBatSql(String mark, int batchnumber, Integer dataSize, long matchTime, long writeTime, String msg, String status) {
        // 更新
        StringBuilder sb = new StringBuilder();
        sb.append("update t_epdm_dibatchstatus set fdatasize = ?");
        sb.append(", fmatchtime = ?");
        sb.append(", fsavetime = ?");
        sb.append(", fstatus = ?");
        sb.append(", fmsg = ?");
        sb.append(" where fexecuteid = ?");
        sb.append(" and fmark = ?");
        sb.append(" and fbatchnumber = ?");
        DB.execute(new DBRoute("EPM.EPDM"), sb.toString(),
                new Object[]{dataSize, matchTime, writeTime, status, msg, executeId, mark, batchnumber});
    }

    /**
     * 限制groupids的长度
     * @param groupids
     * @return
     */
    protected List<String> getGroupidsList(String groupids) {
        List<String> groupidsList = new ArrayList<>(16);
        String[] groupidsAttr = groupids.split(",");
        if (groupidsAttr.length < 2000) {
            groupidsList.add(groupids);
        } else {
            StringBuilder sb = new StringBuilder(2000);
            // 每2000个id拆为一组
            for (int i = 0; i < groupidsAttr.length; i++) {
                if (i % 2000 == 0) {
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                        groupidsList.add(sb.toString());
                    }
                    sb = new StringBuilder(2000);
                }
                sb.append(groupidsAttr[i]).append(",");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
                groupidsList.add(sb.toString());
            }
        }
        return groupidsList;
    }

    protected String BATCHTYPE_MATCH = "match";
    protected String BATCHTYPE_OUTPUT = "output";

    protected String primaryKey;

    protected List<String> allDim;

    protected List<DIMappedRow> mapRowsGroup;
    protected List<DIMappedRow> mapRowsSpecial;
    protected DynamicObject schemeDyn;

    protected Map<String, Integer> matchMap = new HashMap<>(1000);

    protected Integer dataSize = 0;

    protected boolean starToDefault = false;

    protected static final String ALL = "*";

    protected static final String IGNORE = "IGNORE";

    protected static final String S_SUFFIX = "_s";

    protected static final String T_SUFFIX = "_t";

    protected static final String FILED_SUM = "_sum";

    protected String targtype = "";

    protected int insertSizeOnece = 50000;

    protected int outputSizeOnece = 50000;

    protected int sendMqSizeOnece = 1000000;

    // 区分0与空
    protected boolean isDistinguish0AndNull = true;

    // 多维转换表，键为 财年;期间，值的p2为表名
    protected Map<String, Pair<String, String>> levelTable;

    // 科目维度编码
    protected List<String> acctDimen;

    private Set<String> acctDimenSet;

    protected String yearDim = null;

    protected String periodDim = null;
    /**
     * 维度属性（如数据类型）
     */
    protected Map<String, Map<String, Object>> allDimAttrMap = new HashMap<>(16);
    /**
     * 执行id
     */
    protected Long executeId;
    // 待写入映射轨迹表的数据
    protected List<Object[]> obParamsMappingTable = new ArrayList<>(100);

    protected Map<String, List<Object[]>> obParamsCheckTableMap = new HashMap<>(16);
    private int obParamsCheckTableMapSize = 0;
    /**
     * 度量维度标识
     */
    protected Set<String> metricSet = new HashSet<>(16);

    /**
     * 泛基础维度
     */
    protected Set<String> exButNotBaseSet = new HashSet<>(16);
    /**
     * 匹配后的校验项
     */
    protected CheckListEnum[] checkListAfterMatch = new CheckListEnum[0];
    /**
     * 目标库为ck时，需主动设置主键
     */
    protected boolean isCkDataBase = false;
    // 限定维与对应的允许成员范围
    protected Map<String, List<String>> filterDimMembers;
    private Map<String, Set<String>> filterDimMembersSet;

    protected DBRoute dbRoute;
    protected String importTable;
    /**
     * 检查表插入的创建的字段
     */
    protected List<String> checkTableFields = new ArrayList<>(10);

    protected String singleMetric;

    protected String singleMetricSumS;

    protected String singleMetricSuffix;

    protected String textMetric;

    protected String textMetricSumS;

    protected String textMetricSuffix;

    protected Set<String> entityDim;

    // 实体维度的目标字段键
    protected String entityDimKey = "Entity";

    boolean writeMappingTrace = false;

    protected List<String> allSrcDims;

    /** 映射轨迹表字段 */
    private static final List<String> MAPPING_TABLE_FIELDS = Arrays.asList("fid","fschemeid","fexeid","fmatchdataid","fmappingid","fyearnum","fperiodnum");

    // 维度目标键、目标成员编码、对象值缓存
    private final Map<String, String> tarKeyCache = new HashMap<>(64);
    private final Map<String, String> tarNumberCache = new HashMap<>(1024);
    private final Map<String, Object> objValueCache = new HashMap<>(1024);

    // 按 rowMeta 缓存字段及小写字段名
    private RowMeta cachedRowMeta;
    private Field[] cachedFields;
    private String[] cachedLowerNames;

    protected long taskId;

    protected String tarKey(String dim) {
        return tarKeyCache.computeIfAbsent(dim, d -> d.toLowerCase() + T_SUFFIX);
    }

}
