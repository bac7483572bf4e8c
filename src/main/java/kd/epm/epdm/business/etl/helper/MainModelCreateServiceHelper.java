/*
 * Keeps three stores in step: the main model record with its per-field preset rows, the epdm_dm
 * resource whose details_tag JSON carries the field list, and the entity model saved through
 * IscxService. Column definitions travel as maps keyed by the COLS names. toCols builds them from
 * entry rows, and toIscField and fromIscField convert them to and from the resource field shape.
 * savePresets always deletes and re-inserts a main model's preset rows. Table helpers resolve a
 * data source from a link code and route, then count rows or drop a table.
 */
package kd.epm.epdm.business.etl.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.IscxService;

/**
 * 主模型（表定义及字段）与数据模型资源（epdm_dm，iscx中的模型）的创建与维护。
 * 主模型与其数据模型资源同id；表模型资源的编码为 表名@路由。
 */
public class MainModelCreateServiceHelper {

    private static final String RES = "epdm_dm";

    private static final String RES_TYPE = "epdm_dm_type";

    /**
     * Stored in every resource's details_tag beside the field list.
     */
    private static final String DIGEST_FORMAT = "#{name}(#{number})";

    /**
     * 字段行（epdm_dm_preset）中的列定义
     */
    private static final String[] COLS = {"field", "srcfield", "content", "datatype", "datalen", "required",
            "isprimary", "isunique", "label", "idxname"};

    private MainModelCreateServiceHelper() {
    }

    /**
     * 表模型资源编码的后缀：@路由
     */
    public static String getTableNameSuffix() {
        // Example: with route key "r1" the suffix is "@r1", so table t_x gets resource code
        // "t_x@r1". saveEpdmDataModelFromIscx cuts at the first '@' to get the table back.
        return "@" + EPDMConstant.getDBRoute().getRouteKey();
    }

    /**
     * 主模型信息，details 为各字段的列定义
     */
    public static Map<String, Object> fillTableInfo(String number, String name, String tableName, long catalogId,
                                                    String remark, DynamicObjectCollection entries) {
        Map<String, Object> info = new HashMap<>(16);
        info.put(EpdmDatamodelEnum.number.s(), number);
        info.put(EpdmDatamodelEnum.name.s(), name);
        info.put(EpdmDatamodelEnum.table.s(), tableName);
        info.put(EpdmDatamodelEnum.catalog.s(), catalogId);
        info.put(EpdmDatamodelEnum.remark.s(), remark);
        info.put(EpdmDatamodelEnum.type.s(), ResourceTypeEnum.DataTable.getNumber());
        // Entries become column maps through toCols; null entries give an empty list, so saveModel
        // leaves no preset rows.
        info.put("details", toCols(entries));
        return info;
    }

    /**
     * 字段行转为列定义（键同 epdm_dm_preset 字段）
     */
    public static Map<String, Object> createComCols(DynamicObject presetRow) {
        Map<String, Object> col = new LinkedHashMap<>(16);
        for (String key : COLS) {
            // Only properties the row type actually has are copied, so rows from other forms give
            // partial maps instead of failing; values may still be null.
            if (presetRow.containsProperty(key)) {
                col.put(key, presetRow.get(key));
            }
        }
        return col;
    }

    /**
     * 保存主模型及字段；id取 resMainId（与将创建的数据模型资源同id），没有时新生成
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject saveModel(Map<String, Object> tableInfos) {
        // When the value read from resMainId is 0, a new id is generated instead.
        long id = D.l(tableInfos.get("resMainId"));
        if (id == 0L) {
            id = ID.genLongId();
        }
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject(EpdmDatamodelEnum.getFormId());
        main.set(EpdmDatamodelEnum.id.s(), id);
        // Only these six header values are copied from the map; the id was set above and details
        // go to preset rows.
        for (EpdmDatamodelEnum key : new EpdmDatamodelEnum[]{EpdmDatamodelEnum.number, EpdmDatamodelEnum.name,
                EpdmDatamodelEnum.table, EpdmDatamodelEnum.catalog, EpdmDatamodelEnum.remark, EpdmDatamodelEnum.type}) {
            main.set(key.s(), tableInfos.get(key.s()));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        // Preset rows are written after the header is saved, with this id as both their main and
        // resource id, so they point to the resource that shares it.
        savePresets(id, id, (List<Map<String, Object>>) tableInfos.get("details"));
        return main;
    }

    /**
     * 修改主模型的表定义，字段按entries重建
     */
    public static void updateModel(Long mainModelId, String name, String table, DynamicObject catalog, String remark,
                                   DynamicObjectCollection entries, Long resModelId) {
        // Number and type are not changed here; only name, table, catalog and remark are
        // overwritten.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainModelId, EpdmDatamodelEnum.getFormId());
        main.set(EpdmDatamodelEnum.name.s(), name);
        main.set(EpdmDatamodelEnum.table.s(), table);
        main.set(EpdmDatamodelEnum.catalog.s(), catalog);
        main.set(EpdmDatamodelEnum.remark.s(), remark);
        SaveServiceHelper.save(new DynamicObject[]{main});
        // Without resModelId, the preset rows use the main model id as their resource id.
        savePresets(mainModelId, resModelId == null ? mainModelId : resModelId, toCols(entries));
    }

    /**
     * 修改数据模型的名称与分类（主模型及其数据模型资源）
     */
    public static void updateModel(Long dataModelId, String name, Long catalogId) {
        // The main model and the resource with this id are each updated if they exist; a missing
        // one is skipped.
        for (String entity : new String[]{EpdmDatamodelEnum.getFormId(), RES}) {
            if (QueryServiceHelper.exists(entity, dataModelId)) {
                DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModelId, entity);
                model.set("name", name);
                model.set("catalog", catalogId);
                SaveServiceHelper.save(new DynamicObject[]{model});
            }
        }
    }

    /**
     * 将表反向生成为数据模型资源：新建时id为newResMainId，否则更新resModelId。
     * 资源字段以entries为准（表已存在时与表结构一致）。
     */
    public static void iscReverse(boolean isNew, String table, Object name, DynamicObject catalog, String resType,
                                  String remark, DynamicObjectCollection entries, Long newResMainId,
                                  boolean tableExists, String sourceApp, Long resModelId, Object extra) {
        // Creating uses newResMainId and editing uses resModelId; a null id is rejected before
        // anything is written.
        Long id = isNew ? newResMainId : resModelId;
        if (id == null) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "MainModelCreateServiceHelper_2",
                    "epm-epml-business"));
        }
        // resType may be a type name or number; the last enum value matching either wins, and no
        // match leaves DataTable.
        ResourceTypeEnum type = ResourceTypeEnum.DataTable;
        for (ResourceTypeEnum e : ResourceTypeEnum.values()) {
            if (e.getName().equals(resType) || e.getNumber().equals(resType)) {
                type = e;
            }
        }
        List<Map<String, Object>> fields = new ArrayList<>(entries == null ? 0 : entries.size());
        // Each entry row passes through createComCols and then toIscField, so only field, content,
        // datatype, datalen, isprimary and required reach the resource.
        for (Map<String, Object> col : toCols(entries)) {
            fields.add(toIscField(col));
        }
        // The resource code is the table name plus the route suffix; a missing catalog is stored
        // as 0.
        saveResource(id, table + getTableNameSuffix(), D.s(name), catalog == null ? 0L : catalog.getLong("id"),
                type, remark, fields, sourceApp);
    }

    public static void iscReverse(boolean isNew, String table, Object name, DynamicObject catalog, String remark,
                                  DynamicObjectCollection entries, long resMainId, boolean tableExists,
                                  String sourceApp, Long resModelId) {
        // Short form: always a table resource, with null extra data.
        iscReverse(isNew, table, name, catalog, ResourceTypeEnum.DataTable.getName(), remark, entries, resMainId,
                tableExists, sourceApp, resModelId, null);
    }

    /**
     * 由数据模型资源（epdm_dm）建立主模型；已有主模型且不更新时不变。withFields 时字段按资源定义重建。
     */
    public static DynamicObject saveEpdmDataModelFromIscx(DynamicObject resModel, boolean update, Object extra,
                                                          boolean withFields) {
        long id = resModel.getLong("id");
        String formId = EpdmDatamodelEnum.getFormId();
        boolean exists = QueryServiceHelper.exists(formId, id);
        // An existing main model is returned as loaded when update is false, and its fields are
        // left as they are.
        if (exists && !update) {
            return BusinessDataServiceHelper.loadSingle(id, formId);
        }
        DynamicObject main = exists ? BusinessDataServiceHelper.loadSingle(id, formId)
                : BusinessDataServiceHelper.newDynamicObject(formId);
        main.set(EpdmDatamodelEnum.id.s(), id);
        String number = resModel.getString("number");
        // Example: resource code "t_x@r1" gives table and number "t_x"; a code without '@', or
        // null, is used as it is.
        String table = number == null || number.indexOf('@') < 0 ? number : number.substring(0, number.indexOf('@'));
        main.set(EpdmDatamodelEnum.number.s(), table);
        main.set(EpdmDatamodelEnum.table.s(), table);
        main.set(EpdmDatamodelEnum.name.s(), resModel.getString("name"));
        main.set(EpdmDatamodelEnum.remark.s(), resModel.getString("remark"));
        // refId reads the reference's id whether resModel was loaded or queried.
        main.set(EpdmDatamodelEnum.catalog.s(), D.l(refId(resModel, "catalog")));
        main.set(EpdmDatamodelEnum.type.s(), D.s(refId(resModel, "type")));
        SaveServiceHelper.save(new DynamicObject[]{main});
        if (withFields) {
            List<Map<String, Object>> cols = new ArrayList<>(16);
            // Preset rows are rebuilt from the resource JSON only when withFields is set; a
            // missing fields array gives an empty list, which clears every preset row.
            JSONArray fields = details(resModel.getString("details_tag")).getJSONArray("fields");
            for (Object field : fields == null ? new JSONArray() : fields) {
                cols.add(fromIscField((JSONObject) field));
            }
            savePresets(id, id, cols);
        }
        return main;
    }

    /**
     * 由多维模型结构（结构化数据模型）保存同编码的实体模型
     */
    @SuppressWarnings("unchecked")
    public static void saveEntityModelByMdd(long datamodelId, String number) {
        DynamicObject struct = BusinessDataServiceHelper.loadSingle(datamodelId, RES);
        if (struct == null) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "MainModelCreateServiceHelper_2",
                    "epm-epml-business"));
        }
        // An entity resource with the same code is reused by its id; otherwise a fresh id is made.
        DynamicObject entity = QueryServiceHelper.queryOne(RES, "id", new QFilter[]{new QFilter("number", "=", number),
                new QFilter("type", "=", ResourceTypeEnum.DataEntity.getNumber())});
        long entityId = entity != null ? entity.getLong("id") : ID.genLongId();
        long catalogId = D.l(refId(struct, "catalog"));
        JSONArray fields = DataModelServiceHelper.get().getDataModelFields(datamodelId);
        Map<String, Object> params = IscxService.buildEntityModelParams(entityId, number, struct.getString("name"),
                struct.getString("remark"), catalogId, fields == null ? new JSONArray() : fields, false);
        // From here on, the id is the one returned by saveEntityModel, and the resource fields are
        // those buildEntityModelParams placed in params.
        Long id = (Long) IscxService.saveEntityModel(params).get("id");
        saveResource(id, number, struct.getString("name"), catalogId, ResourceTypeEnum.DataEntity,
                struct.getString("remark"), (List<Map<String, Object>>) params.get("fields"), "epm");
        // The resource is reloaded after saving, so the main model and its preset rows are rebuilt
        // from what was stored.
        saveEpdmDataModelFromIscx(BusinessDataServiceHelper.loadSingle(id, RES), true, null, true);
    }

    /**
     * 按iscx中保存的实体模型（iscx_resource）更新数据模型
     */
    public static void updateDmModelByMdd(Long entityModelId) {
        // The entity model stored in iscx_resource is the source; a missing one is rejected before
        // any write.
        DynamicObject iscModel = BusinessDataServiceHelper.loadSingle(entityModelId, "iscx_resource");
        if (iscModel == null) {
            throw new KDBizException(ResManager.loadKDString("实体模型不存在。", "MainModelCreateServiceHelper_3",
                    "epm-epml-business"));
        }
        // The old resource, if any, only supplies catalog and remark; without it, catalog is 0 and
        // remark null.
        DynamicObject old = BusinessDataServiceHelper.loadSingle(entityModelId, RES);
        JSONObject details = details(iscModel.getString("details_tag"));
        List<Map<String, Object>> fields = new ArrayList<>(16);
        JSONArray array = details.getJSONArray("fields");
        for (Object field : array == null ? new JSONArray() : array) {
            // Fields are copied as the JSON objects stand, without column translation.
            fields.add((JSONObject) field);
        }
        saveResource(entityModelId, iscModel.getString("number"), iscModel.getString("name"),
                old == null ? 0L : D.l(refId(old, "catalog")), ResourceTypeEnum.DataEntity,
                old == null ? null : old.getString("remark"), fields, iscModel.getString("source_app"));
        saveEpdmDataModelFromIscx(BusinessDataServiceHelper.loadSingle(entityModelId, RES), true, null, true);
    }

    /**
     * 主模型表的行数，表不存在时为0
     */
    public static int hasData(Long mainModelId, Object extra, String linkNumber, String dbRoute) {
        AbsDataSource ds = dataSource(linkNumber, dbRoute);
        // The table name comes from the main model record.
        String table = BusinessDataServiceHelper.loadSingle(mainModelId, EpdmDatamodelEnum.getFormId())
                .getString(EpdmDatamodelEnum.table.s());
        if (!DDLWrapper.factory(ds).tableExists(ds, table)) {
            return 0;
        }
        // Runs count(1) over the whole table and reads the first result row; no row gives 0.
        return DB.query(ds.getDBRoute(), "select count(1) from " + table, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static void dropTable(String table, String linkNumber, String dbRoute) {
        AbsDataSource ds = dataSource(linkNumber, dbRoute);
        DDLWrapper.factory(ds).dropTable(ds, table);
    }

    static AbsDataSource dataSource(String linkNumber, String dbRoute) {
        DynamicObject link = MainModelServiceHelper.getLink(linkNumber);
        AbsDataSource ds = DbQueryUtils.getDataSource(link, dbRoute);
        // A link that cannot give a data source stops the call with a business exception.
        if (ds == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                    "MainModelCreateServiceHelper_1", "epm-epml-business"), linkNumber, linkNumber));
        }
        return ds;
    }

    /**
     * 以列定义重建主模型的字段行
     */
    public static void savePresets(long mainModelId, long resModelId, List<Map<String, Object>> cols) {
        // Deletion comes first and always runs, so an empty or null list removes every preset row
        // of the main model.
        DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(),
                new QFilter[]{new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", mainModelId)});
        if (cols == null || cols.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(cols.size());
        // dseq numbers rows from 1 in list order, keeping the column order of cols.
        int seq = 0;
        for (Map<String, Object> col : cols) {
            rows.add(newPreset(mainModelId, resModelId, col, ++seq));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    static DynamicObject newPreset(long mainModelId, long resModelId, Map<String, Object> col, int seq) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
        row.set(EpdmDmPresetEnum.mainmodel.s(), mainModelId);
        row.set(EpdmDmPresetEnum.datamodel.s(), resModelId);
        row.set(EpdmDmPresetEnum.dseq.s(), seq);
        for (String key : COLS) {
            // Null values and keys the preset form lacks are skipped, so those properties keep
            // their defaults.
            if (col.get(key) != null && row.containsProperty(key)) {
                row.set(key, col.get(key));
            }
        }
        return row;
    }

    private static List<Map<String, Object>> toCols(DynamicObjectCollection entries) {
        List<Map<String, Object>> cols = new ArrayList<>(entries == null ? 0 : entries.size());
        if (entries != null) {
            for (DynamicObject entry : entries) {
                cols.add(createComCols(entry));
            }
        }
        return cols;
    }

    private static void saveResource(Long id, String number, String name, long catalogId, ResourceTypeEnum type,
                                     String remark, List<Map<String, Object>> fields, String sourceApp) {
        // The resource is loaded by id and updated when present, or created with that id
        // otherwise, so the call works for new and existing resources alike.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, RES);
        if (res == null) {
            res = BusinessDataServiceHelper.newDynamicObject(RES);
            res.set("id", id);
        }
        res.set("number", number);
        res.set("name", name);
        res.set("catalog", catalogId);
        // A missing resource type record is created on demand, with the enum number as both its id
        // and number.
        if (!QueryServiceHelper.exists(RES_TYPE, type.getNumber())) {
            DynamicObject resType = BusinessDataServiceHelper.newDynamicObject(RES_TYPE);
            resType.set("id", type.getNumber());
            resType.set("number", type.getNumber());
            resType.set("name", type.getName());
            SaveServiceHelper.save(new DynamicObject[]{resType});
        }
        res.set("type", type.getNumber());
        res.set("remark", remark);
        res.set("source_app", sourceApp);
        res.set("modifytime", new Date());
        // details_tag is written as JSON with fields first, then digest_format; details() reads
        // the same shape back.
        Map<String, Object> details = new LinkedHashMap<>(4);
        details.put("fields", fields);
        details.put("digest_format", DIGEST_FORMAT);
        res.set("details_tag", JSON.toJSONString(details));
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    private static Map<String, Object> toIscField(Map<String, Object> col) {
        Map<String, Object> field = new LinkedHashMap<>(8);
        field.put("field", col.get("field"));
        field.put("label", col.get("content"));
        // Data types are mapped through DataModelFieldDataTypeEnum; fromIscField applies the
        // reverse mapping.
        field.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(D.s(col.get("datatype"))));
        field.put("data_len", col.get("datalen"));
        field.put("is_primary_key", D.x(col.get("isprimary")));
        field.put("is_required", D.x(col.get("required")));
        return field;
    }

    private static Map<String, Object> fromIscField(JSONObject field) {
        Map<String, Object> col = new HashMap<>(8);
        col.put("field", field.getString("field"));
        col.put("content", field.getString("label"));
        col.put("datatype", DataModelFieldDataTypeEnum.iscxToEpdmType(field.getString("data_type")));
        col.put("datalen", field.get("data_len"));
        col.put("isprimary", D.x(field.get("is_primary_key")));
        col.put("required", D.x(field.get("is_required")));
        return col;
    }

    /**
     * 资源定义 details_tag，可能以 "(...)" 包裹
     */
    private static JSONObject details(String detailsTag) {
        String json = detailsTag == null ? "" : detailsTag.trim();
        // Example: "({"fields":[]})" becomes "{"fields":[]}"; null or blank input gives an empty
        // object.
        if (json.startsWith("(") && json.endsWith(")")) {
            json = json.substring(1, json.length() - 1);
        }
        JSONObject details = json.isEmpty() ? null : JSON.parseObject(json);
        return details == null ? new JSONObject() : details;
    }

    /**
     * 引用字段的id：加载的对象取 _id，查询行取列值
     */
    private static Object refId(DynamicObject obj, String prop) {
        // Example: a loaded object with a reference property catalog is read through catalog_id,
        // while a query row holds the id in catalog itself. If the value is still an object, its
        // primary key is returned.
        Object value = obj.getDataEntityType().getProperty(prop) instanceof BasedataProp ? obj.get(prop + "_id")
                : obj.get(prop);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
