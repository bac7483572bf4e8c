package kd.epm.epdm.business.di.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.DIMappedRow;
import kd.epm.epdm.business.di.ctx.DIMappedRowSrc;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.enums.ISImpModeEnum;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.fieldrange.Item;
import kd.epm.epdm.business.fieldrange.MemberRange;
import kd.epm.epdm.business.fieldrange.Range;

/**
 * 数据集成公共方法：转换表路由、模型维度、方案参数、表查询
 */
public class DIIntegrationUtil {
    public static final String METRIC = "$metric$";
    private static final String ROUTE = "epdm_ditableroute";
    /** 无模型方案（表集成）转换表的财年、期间 */
    private static final String DEFAULT_LEVEL = "0";

    private DIIntegrationUtil() {
    }

    /** 方案已建的转换表，键为“财年;期间”，值 p1 导入表、p2 转换表 */
    public static Map<String, Pair<String, String>> getLevelTable(Long schemeId) {
        Map<String, Pair<String, String>> tables = new HashMap<>(16);
        for (DynamicObject r : QueryServiceHelper.query(ROUTE, "year,period,imptable,comptable",
                new QFilter("scheme", "=", schemeId).toArray())) {
            tables.put(r.getString("year") + ";" + r.getString("period"),
                    Pair.onePair(r.getString("imptable"), r.getString("comptable")));
        }
        return tables;
    }

    /** 财年期间的转换表：p1 是否已建；未建时给出导入表和新表名 */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String year, String period) {
        DynamicObject r = QueryServiceHelper.queryOne(ROUTE, "imptable,comptable", new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("year", "=", year), new QFilter("period", "=", period)});
        if (r != null) {
            return Pair.onePair(true, Pair.onePair(r.getString("imptable"), r.getString("comptable")));
        }
        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "extendstable", new QFilter("id", "=", schemeId).toArray());
        String impTable = scheme == null ? null : scheme.getString("extendstable");
        return Pair.onePair(false, Pair.onePair(impTable, "t_epdm_dicp_" + GlobalIdUtil.genGlobalLongId()));
    }

    public static String getDefaultYearString() {
        return DEFAULT_LEVEL;
    }

    public static String getDefaultPeriodString() {
        return DEFAULT_LEVEL;
    }

    private static BizModelBean getBizModel(Long model, Long busModel) {
        if (model == null || model == 0L) {
            return null;
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(model);
        return cache == null ? null : cache.getBizModelById(busModel);
    }

    /**
     * 业务模型中某类型维度的编码。无模型的方案（表集成）没有维度，财年、期间以类型名代替
     */
    public static List<String> getDimenNumberByType(Long model, Long busModel, String app, DimTypeEnum type) {
        BizModelBean bizModel = getBizModel(model, busModel);
        if (bizModel == null) {
            return type == DimTypeEnum.Year || type == DimTypeEnum.Period
                    ? new ArrayList<>(Collections.singletonList(type.name())) : new ArrayList<>();
        }
        return EpbsModelCacheHelper.get(model).getBizModelDomainById(bizModel.getBizModelDomainId())
                .getDimensionBeans(type).stream().map(DimensionBean::getNumber).collect(Collectors.toList());
    }

    /** 业务模型的全部维度（含扩展维、度量）编码 */
    public static List<String> getAllDim(String app, Long model, Long busModel) {
        BizModelBean bizModel = getBizModel(model, busModel);
        return bizModel == null ? new ArrayList<>() : new ArrayList<>(bizModel.getBizModelDimMap().keySet());
    }

    /** p1 维度编码，p2 维度到属性（dataType 数据类型、dimType 维度类型）的映射 */
    public static Pair<List<String>, Map<String, Map<String, Object>>> getAllDimPair(String app, Long model, Long busModel) {
        Map<String, Map<String, Object>> attrs = new LinkedHashMap<>(16);
        BizModelBean bizModel = getBizModel(model, busModel);
        if (bizModel != null) {
            bizModel.getBizModelDimMap().forEach((number, dim) -> {
                Map<String, Object> attr = new HashMap<>(4);
                attr.put("dataType", dim.getDataType());
                attr.put("dimType", dim.getMdDimType());
                attrs.put(number, attr);
            });
        }
        return Pair.onePair(new ArrayList<>(attrs.keySet()), attrs);
    }

    /**
     * 按维度类型分组：维度和扩展维、度量、必录（普通维度）、非基础资料的扩展维
     */
    public static Map<String, Set<String>> getDimAndExtendAttr(Map<String, Map<String, Object>> attrMap) {
        Set<String> dimAndExtend = new HashSet<>(16);
        Set<String> metrics = new HashSet<>(16);
        Set<String> mustInput = new HashSet<>(16);
        Set<String> extNotBase = new HashSet<>(16);
        attrMap.forEach((number, attr) -> {
            Object type = attr.get("dimType");
            if (type == MDDimTypeEnum.MEASURE) {
                metrics.add(number);
                return;
            }
            dimAndExtend.add(number);
            if (type == MDDimTypeEnum.EXDEND) {
                extNotBase.add(number);
            } else {
                mustInput.add(number);
            }
        });
        Map<String, Set<String>> res = new HashMap<>(8);
        res.put("dimAndExtendFieldSet", dimAndExtend);
        res.put("metricSet", metrics);
        res.put("mustInputSet", mustInput);
        res.put("extButNotBaseSet", extNotBase);
        return res;
    }

    /** 目标维度中编码等于源值的成员编码，没有时为 null */
    public static String getTarNumberByNum(DIIIntegrateContext ctx, String dim, String srcValue) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(ctx.getModel().p1);
        MemberBean member = cache == null ? null : cache.getMemberByNumber(dim, srcValue);
        return member == null ? null : member.getNumber();
    }

    /** 多维模型的编码：p1 显示编码，p2 编码（Cube） */
    public static Pair<String, String> getModelById(String app, Long model, Long busModel) {
        DynamicObject m = QueryServiceHelper.queryOne("epbs_model", "number,shownumber", new QFilter("id", "=", model).toArray());
        if (m == null) {
            throw new KDBizException("model " + model + " not found");
        }
        return Pair.onePair(m.getString("shownumber"), m.getString("number"));
    }

    /** 由 id 补全模型和业务模型的编码 */
    public static void initModelNumber(MDModel mdModel) {
        if (mdModel == null) {
            return;
        }
        DynamicObject m = QueryServiceHelper.queryOne("epbs_model", "shownumber", new QFilter("id", "=", mdModel.getModelId()).toArray());
        if (m != null) {
            mdModel.setModelNumber(m.getString("shownumber"));
        }
        BizModelBean bizModel = getBizModel(mdModel.getModelId(), mdModel.getBusModelId());
        if (bizModel != null) {
            mdModel.setBusModelNumber(bizModel.getNumber());
        }
    }

    /** 匹配后的校验项：各应用均未配置 */
    public static CheckListEnum[] getCheckListAfterMatchByApp(String app) {
        return new CheckListEnum[0];
    }

    /** 按校验项校验匹配后的行，p2 为不通过的原因 */
    public static Pair<Boolean, String> checkData(String app, Long model, Long busModel, String busModelName,
                                                  Map<String, Object> row, CheckListEnum[] checks, List<String> allDim) {
        return Pair.onePair(true, null);
    }

    /** 列存库（ClickHouse）需显式写主键 */
    public static boolean checkIsCkDataBase(DBRoute route) {
        return DB.getDBType(route) == DBType.ClickHouse;
    }

    /** 方案编码即取数任务编码，返回任务 id，无则 0 */
    public static long getSchemeIdByNumber(String number) {
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "id", new QFilter("number", "=", number).toArray());
        return task == null ? 0L : task.getLong("id");
    }

    /**
     * 导入表的主键字段：取数任务中间（或目标）数据模型的主键，无任务时为 fid
     */
    public static String getImportPrimaryKey(String schemeNumber) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle("epdm_etl_task", "datamodelmid,datamodetar",
                new QFilter("number", "=", schemeNumber).toArray());
        DynamicObject dm = task == null ? null : task.getDynamicObject("datamodelmid");
        if (dm == null && task != null) {
            dm = task.getDynamicObject("datamodetar");
        }
        String pk = dm == null ? null : DataModelServiceHelper.get().getPrimaryKeyField(dm);
        return StringUtils.isEmpty(pk) ? "fid" : pk;
    }

    /** 把组合映射中 $metric$ 源取的度量字段加入 metrics */
    public static void addMetrics(String schemeNumber, Set<String> metrics, List<DIMappedRow> rules) {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        long taskId = getSchemeIdByNumber(schemeNumber);
        for (DIMappedRow rule : rules) {
            for (DIMappedRowSrc src : rule.getSrcMappedRow()) {
                if (!METRIC.equals(src.getKey())) {
                    continue;
                }
                for (String field : src.getValue()) {
                    if (!"*".equals(field)) {
                        metrics.add(taskId > 0 ? EPDMETLTaskHelper.getMidTableFieldName(taskId, field) : field);
                    }
                }
            }
        }
    }

    /**
     * 规则的可转换集合：按规则首个源字段的取值查索引，p1 为 false 时不缩小范围
     */
    @SuppressWarnings("unchecked")
    public static Pair<Boolean, Set<Long>> getConbineIdSet(DIIIntegrateContext ctx, IRow row, String key) {
        Map<Integer, Object> index = ctx.getSimpleMappingIndexByKey(key);
        Map<Long, String> dims = ctx.getDimIndexByKey(key);
        if (index == null || dims == null) {
            return Pair.onePair(false, new HashSet<>());
        }
        Map<String, Set<Long>> exact = (Map<String, Set<Long>>) index.get(0);
        Set<Long> ids = new HashSet<>((Set<Long>) index.get(1));
        for (Map.Entry<Long, String> dim : dims.entrySet()) {
            Object v = row.get(dim.getValue());
            if (v != null && !(v instanceof String)) {
                return Pair.onePair(false, new HashSet<>());
            }
            Set<Long> hit = exact.get(dim.getKey() + "\u0001" + v);
            if (hit != null) {
                ids.addAll(hit);
            }
        }
        return Pair.onePair(true, ids);
    }

    /** 一个源维度的各源成员编码合为一个，逗号分隔 */
    public static String getSrcNumber(List<DynamicObject> srcEntries) {
        return srcEntries.stream().map(e -> e.getString("srcmembnumber")).filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(","));
    }

    /**
     * 任务的其他维度范围（合并、预算应用的清数范围中指定的成员），每行 dim、memberid、membernumber、scope
     */
    public static List<Map<String, Object>> getOtherDimConfigOnTask(long taskId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject task = QueryServiceHelper.queryOne("epdm_etl_task", "apptar,clearrangevalue", new QFilter("id", "=", taskId).toArray());
        if (task == null || StringUtils.isEmpty(task.getString("clearrangevalue"))
                || !AppTypeEnum.CM.getAppNum().equals(task.getString("apptar")) && !AppTypeEnum.BGMD.getAppNum().equals(task.getString("apptar"))) {
            return rows;
        }
        List<Item> items = ObjectSerialUtil.parseObject4Nested(task.getString("clearrangevalue"), List.class, new Class[]{Item.class});
        for (Item item : items) {
            for (Range range : item.getValList() == null ? new ArrayList<Range>() : item.getValList()) {
                if (range instanceof MemberRange) {
                    MemberRange member = (MemberRange) range;
                    Map<String, Object> row = new HashMap<>(8);
                    row.put("dim", item.getNumber());
                    row.put("memberid", member.getMemberId());
                    row.put("membernumber", member.getMemberNumber());
                    row.put("scope", member.getScope());
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** 方案导入模型为替换导入时返回其 id，否则 null */
    public static Long getReplaceImportMode(Long schemeId) {
        DynamicObject model = QueryServiceHelper.queryOne("epdm_diimportmodel", "id,importmode", new QFilter("scheme", "=", schemeId).toArray());
        return model != null && ISImpModeEnum.REPLACEIMPORT.getCode().equals(model.getString("importmode")) ? model.getLong("id") : null;
    }

    /** 导入模型的其他维度成员范围，按维度分组 */
    public static Map<String, List<MemberScope>> selOtherDimMemberRange(Long importModelId) {
        Map<String, List<MemberScope>> ranges = new HashMap<>(16);
        for (DynamicObject r : QueryServiceHelper.query("epdm_diimportmodel",
                "otherentry.dim,otherentry.memberid,otherentry.membernumber,otherentry.scope", new QFilter("id", "=", importModelId).toArray())) {
            if (StringUtils.isNotEmpty(r.getString("otherentry.dim"))) {
                ranges.computeIfAbsent(r.getString("otherentry.dim"), k -> new ArrayList<>()).add(MemberScope.of(r.getLong("otherentry.memberid"),
                        r.getString("otherentry.membernumber"), r.getInt("otherentry.scope"), true));
            }
        }
        return ranges;
    }

    /** 方案参数的值，无此参数时为 null */
    public static String getSchemeParamValue(DynamicObject scheme, String paramName) {
        for (DynamicObject param : scheme.getDynamicObjectCollection("paramentry")) {
            if (paramName.equals(param.getString("paramname"))) {
                return param.getString("defaultvalue");
            }
        }
        return null;
    }

    /** 逗号分隔的方案参数值 */
    public static List<String> getSchemeParamValueList(DynamicObject scheme, String paramName) {
        String value = getSchemeParamValue(scheme, paramName);
        List<String> values = new ArrayList<>();
        if (StringUtils.isNotEmpty(value)) {
            for (String v : value.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }

    /** 表的字段（小写名、库类型、长度） */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return DB.query(route, "select * from " + table + " where 1=0", rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<FieldInfo> fields = new ArrayList<>(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.add(new FieldInfo(md.getColumnName(i).toLowerCase(), md.getColumnTypeName(i), md.getPrecision(i)));
            }
            return fields;
        });
    }

    public static DataSet getDataSetByRequest(BizTableRequest request, String tag) {
        BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(request);
        if (!response.isSuccess()) {
            throw new KDBizException(tag + ": " + response.getMessage());
        }
        return (DataSet) response.getData();
    }

    public static int getCountByRequest(BizTableRequest request) {
        request.setCountOnly(true);
        EPDMDataResponse<?> response = BizModelQueryServiceHelper.query(request);
        if (!response.isSuccess()) {
            throw new KDBizException(response.getMessage());
        }
        return response.getPager() == null ? 0 : response.getPager().getTotal();
    }
}
