/*
 * Creates the conversion table for one scheme, fiscal year and period, then records the import and
 * conversion table pair in epdm_ditableroute. doCreate reads the import table's column types into
 * srcTypes and the import key type into impTablePkType, takes source dimensions from the scheme
 * mapping and target dimensions from getTarDims, and passes both to getCopyTableDdl to build a
 * field list. Metric columns are appended, and executeDdl turns the list into a create table
 * statement plus indexes. The fields set at the start of doCreate must be in place before
 * getCopyTableDdl, srcType or getTarDims run, because those methods read them.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIMappedBuilder;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 中间表处理类：按方案建财年期间的转换表（多维模型目标），并登记到 epdm_ditableroute
 */
public class DIMidDataHandleService implements IDIDataHandleService {
    protected DynamicObject scheme;
    protected String impTablePkType;
    protected String app;
    protected Long modelId;
    protected Long busModelId;
    /**
     * Maps each lower-cased import-table column name to its database type, so the conversion
     * columns copy types from the import table.
     */
    private final Map<String, String> srcTypes = new HashMap<>(16);

    @Override
    public void doCreate(Pair<String, String> tablePair, DynamicObject scheme, String year, String period, Long busModelId, String app) {
        this.scheme = scheme;
        this.app = app;
        this.modelId = scheme.getLong("model");
        this.busModelId = busModelId;
        String database = scheme.getString("database");
        DBRoute route = new DBRoute(database);
        List<FieldInfo> srcFields = DIIntegrationUtil.getFieldInfo(route, tablePair.p1);
        srcFields.forEach(f -> srcTypes.put(f.getFieldName().toLowerCase(Locale.ENGLISH), f.getDataType()));
        String pk = DIIntegrationUtil.getImportPrimaryKey(scheme.getString("number"));
        // When the import key column is not found, its type falls back to bigint, which
        // trunDataType2Ck maps to long.
        impTablePkType = srcTypes.getOrDefault(pk.toLowerCase(Locale.ENGLISH), "bigint");

        Map<String, Object> mapping = new DIMappedBuilder().getAllMapping(Pair.onePair(modelId, null), Pair.onePair(busModelId, null),
                Pair.onePair(scheme.getLong("id"), scheme.getString("number")), app);
        // The mapping's set is copied, so removing the metric leaves the mapping's own set
        // untouched; column order follows that set's iteration order.
        Set<String> srcDims = new LinkedHashSet<>((Set<String>) mapping.get("allSrcDim"));
        srcDims.remove(DIIntegrationUtil.METRIC);
        String singleMetric = scheme.getString("singlemetric");
        String textField = scheme.getString("textfield");
        // Metric and text column types follow their import columns, defaulting to decimal(34,15)
        // and nvarchar(255) when the scheme leaves the field empty or the import table lacks it.
        Map<String, Object> ddl = getCopyTableDdl(tablePair.p2, singleMetric, srcType(singleMetric, "decimal(34,15)"),
                textField, srcType(textField, "nvarchar(255)"), Pair.onePair(srcDims, getTarDims(mapping)), database, srcFields);
        List<Map<String, String>> fields = (List<Map<String, String>>) ddl.get("fields");
        addMetricFields(fields, singleMetric, srcType(singleMetric, "decimal(34,15)"));
        addMetricFields(fields, textField, srcType(textField, "nvarchar(255)"));
        // executeDdl uses only the table name and field list; the table is created before the
        // route row is saved, so if the DDL throws, no route is recorded.
        executeDdl(route, (String) ddl.get("table"), fields);

        DynamicObject tableRoute = BusinessDataServiceHelper.newDynamicObject("epdm_ditableroute");
        tableRoute.set("scheme", scheme.getLong("id"));
        tableRoute.set("year", year);
        tableRoute.set("period", period);
        tableRoute.set("imptable", tablePair.p1);
        tableRoute.set("comptable", tablePair.p2);
        SaveServiceHelper.save(new DynamicObject[]{tableRoute});
    }

    /** 转换表的目标维度：财年、期间及业务模型的全部维度，与集成写入的字段一致 */
    protected Collection<String> getTarDims(Map<String, Object> mapping) {
        // A LinkedHashSet keeps year first, then period, then the other dimensions, and drops any
        // dimension returned by more than one call.
        Set<String> dims = new LinkedHashSet<>();
        dims.addAll(DIIntegrationUtil.getDimenNumberByType(modelId, busModelId, app, DimTypeEnum.Year));
        dims.addAll(DIIntegrationUtil.getDimenNumberByType(modelId, busModelId, app, DimTypeEnum.Period));
        dims.addAll(DIIntegrationUtil.getAllDim(app, modelId, busModelId));
        return dims;
    }

    private String srcType(String field, String def) {
        // An empty field name and a name missing from the import table both yield def.
        return StringUtils.isEmpty(field) ? def : srcTypes.getOrDefault(field.toLowerCase(Locale.ENGLISH), def);
    }

    /** 集成写入的度量及其汇总字段 f<m>_s、f<m>_sum_s */
    private void addMetricFields(List<Map<String, String>> fields, String metric, String type) {
        if (StringUtils.isEmpty(metric)) {
            return;
        }
        // Example: metric Amount gives famount_s and famount_sum_s; a name already in the list is
        // not added a second time.
        for (String name : new String[]{"f" + metric + "_s", "f" + metric + "_sum_s"}) {
            String field = name.toLowerCase(Locale.ENGLISH);
            if (fields.stream().noneMatch(f -> field.equals(f.get("field")))) {
                fields.add(fieldMap(field, type, ""));
            }
        }
    }

    /**
     * 建表参数：表名、字段（field、datatype、datalen、required、isprimary、isunique，有 idxname 的建索引）
     */
    protected Map<String, Object> getCopyTableDdl(String compareTable, String singlemetric, String metricType, String textfield,
                                                  String textType, Pair<Set<String>, Collection<String>> mappingDim,
                                                  String dmMainNumber, List<FieldInfo> srcFields) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("link", dmMainNumber);
        params.put("table", compareTable);
        params.put("biz", "epdm");
        params.put("remark", "");
        params.put("isDefaultNull", true);
        List<Map<String, String>> fields = new ArrayList<>(16);
        // fidnew is the only required and primary key column; DIIntegrationService takes
        // max(fidnew) and updates rows by fidnew.
        Map<String, String> fid = fieldMap("fidnew", "long", "");
        fid.put("required", "Y");
        fid.put("isprimary", "Y");
        fields.add(fid);
        // Source columns follow the source dimension order and are followed by the target columns,
        // all typed nvarchar(200).
        mappingDim.p1.forEach(src -> fields.add(getSrcFieldMap(src)));
        mappingDim.p2.forEach(tar -> fields.add(getTarFieldMap(tar, "nvarchar(200)")));
        // ftraceid and fexecuteid each get an index named idx_<table>_<field>, which executeDdl
        // creates after the table.
        fields.add(getIndexFieldMap("ftraceid", compareTable));
        fields.add(getIndexFieldMap("fexecuteid", compareTable));
        // fimpid takes a type matched to the import table's key, so import ids fit.
        Pair<String, String> pkType = trunDataType2Ck(impTablePkType);
        fields.add(fieldMap("fimpid", pkType.p1, pkType.p2));
        fields.add(fieldMap("fmsg", "text", ""));
        // These are two one-character status columns; DIIntegrationService filters on
        // fmatchingstatus = '1'.
        fields.add(getStatusFieldMap("fmatchingstatus"));
        fields.add(getStatusFieldMap("folapstatus"));
        params.put("fields", fields);
        return params;
    }

    private static Map<String, String> fieldMap(String field, String dataType, String dataLen) {
        Map<String, String> map = new HashMap<>(8);
        map.put("field", field);
        map.put("datatype", dataType);
        map.put("datalen", dataLen);
        map.put("required", "N");
        map.put("isprimary", "N");
        map.put("isunique", "N");
        return map;
    }

    /** 源字段 f<src>_s，类型同导入表字段 */
    protected Map<String, String> getSrcFieldMap(String srcDim) {
        return fieldMap(("f" + srcDim + "_s").toLowerCase(Locale.ENGLISH), srcType(srcDim, "nvarchar(255)"), "");
    }

    /** 目标字段 f<dim>_t */
    protected Map<String, String> getTarFieldMap(String dim, String dataType) {
        return fieldMap(("f" + dim + "_t").toLowerCase(Locale.ENGLISH), dataType, "");
    }

    protected Map<String, String> getIndexFieldMap(String field, String table) {
        Map<String, String> map = fieldMap(field, "long", "");
        map.put("idxname", "idx_" + table + "_" + field);
        return map;
    }

    /** 状态字段，存 '1'/'0' */
    protected Map<String, String> getStatusFieldMap(String field) {
        return fieldMap(field, "char", "1");
    }

    /** 库字段类型转为建表类型：p1 类型，p2 长度 */
    protected Pair<String, String> trunDataType2Ck(String pkType) {
        // Matching is by substring on the lower-cased type: bigint or integer give long, decimal
        // or numeric give decimal(34,15), and anything else, including null, gives nvarchar with
        // length 100.
        String t = pkType == null ? "" : pkType.toLowerCase(Locale.ENGLISH);
        if (t.contains("int") || t.contains("long")) {
            return Pair.onePair("long", "");
        }
        if (t.contains("dec") || t.contains("num")) {
            return Pair.onePair("decimal(34,15)", "");
        }
        return Pair.onePair("nvarchar", "100");
    }

    private static void executeDdl(DBRoute route, String table, List<Map<String, String>> fields) {
        // Example: fields fidnew and fmsg give "create table t (fidnew bigint not null, fmsg text,
        // primary key (fidnew))"; every column ends with a comma, and the primary key clause
        // closes the list.
        StringBuilder sql = new StringBuilder("create table ").append(table).append(" (");
        List<String> pks = new ArrayList<>(1);
        for (Map<String, String> f : fields) {
            sql.append(f.get("field")).append(' ').append(sqlType(f.get("datatype"), f.get("datalen")));
            if ("Y".equals(f.get("required"))) {
                sql.append(" not null");
            }
            if ("Y".equals(f.get("isunique"))) {
                sql.append(" unique");
            }
            sql.append(", ");
            if ("Y".equals(f.get("isprimary"))) {
                pks.add(f.get("field"));
            }
        }
        sql.append("primary key (").append(String.join(",", pks)).append("))");
        DB.execute(route, sql.toString());
        // Indexes are created only after the table exists, with one statement for each field that
        // carries idxname.
        for (Map<String, String> f : fields) {
            if (f.get("idxname") != null) {
                DB.execute(route, "create index " + f.get("idxname") + " on " + table + " (" + f.get("field") + ")");
            }
        }
    }

    private static String sqlType(String dataType, String dataLen) {
        String t = dataType.toLowerCase(Locale.ENGLISH);
        // An empty length or a length of "0" counts as no length.
        boolean noLen = StringUtils.isEmpty(dataLen) || "0".equals(dataLen);
        // A type that already carries a length or precision, such as decimal(34,15), is used as
        // is.
        if (t.contains("(")) {
            return t;
        }
        switch (t) {
            case "long":
            case "bigint":
                return "bigint";
            case "int":
            case "integer":
                return "int";
            case "decimal":
            case "numeric":
            case "number":
                return "decimal(34,15)";
            case "text":
                return "text";
            case "date":
            case "datetime":
            case "timestamp":
                return "timestamp";
            case "boolean":
                return "boolean";
            case "char":
                // char without a length becomes char(1), which is the case for the status columns.
                return "char(" + (noLen ? "1" : dataLen) + ")";
            default:
                // Other names keep their own char type or else become nvarchar, with length 200 by
                // default: varchar with length 50 gives varchar(50), and an unknown type with no
                // length gives nvarchar(200).
                return (t.contains("char") ? t : "nvarchar") + "(" + (noLen ? "200" : dataLen) + ")";
        }
    }
}
