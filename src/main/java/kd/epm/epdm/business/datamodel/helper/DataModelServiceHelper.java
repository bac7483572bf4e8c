/*
 * Reads data model definitions from the "epdm_dm" list and the data model form, turns their stored
 * field rows into nested JSON field trees, and derives labels, primary keys, flat field lists and
 * business extension info from them. The main field path runs getDataModelFields(pkId) into
 * getDataModelFieldsNoML, which builds the tree from preset field rows or falls back to the
 * details_tag JSON, and then into addMlFields, which adds language subfields under multilingual
 * fields. It also builds the catalog and data model tree for a TreeView, checks that a model's
 * physical table and columns exist, and maps entity property types to data type names. Instances
 * hold no state of their own: the shared values are the two static collections and the lazily
 * created singleton returned by get().
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.DataModelFieldTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.bean.DataModelBean;
import kd.epm.epdm.business.datamodel.bean.DataModelFieldBean;
import kd.epm.epdm.business.dataperm.DataModelPermHelper;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

import org.jetbrains.annotations.NotNull;

public class DataModelServiceHelper {

    /**
     * Reference entity ids of the voucher, balance and cash flow presets; initDataModelTree leaves
     * these ids out of the data model tree.
     */
    public final static Long[] CkFilterEntity = new Long[]{
            DataModelPresetEnum.T_EPM_VOUCHER.getRefEntityId(),
            DataModelPresetEnum.T_EPM_BALANCE.getRefEntityId(),
            DataModelPresetEnum.T_EPM_CASHFLOW.getRefEntityId()
    };


    /**
     * Long numbers of the preset catalogs that isModifyCatalogPreset accepts; the set is public
     * and mutable, so anything added to it changes that check.
     */
    public static Set<String> modifyCatalogPreset = Sets.newHashSet(
            CataLogPresetEnum.SOURCE.getLongNumber(),
            CataLogPresetEnum.TARGET.getLongNumber(),
            CataLogPresetEnum.COMMON.getLongNumber(),
            CataLogPresetEnum.EPM_THEME.getLongNumber()
    );

    private static DataModelServiceHelper dataModelServiceHelper = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static DataModelServiceHelper get() {
        if (null == dataModelServiceHelper) {
            dataModelServiceHelper = new DataModelServiceHelper();
        }
        return dataModelServiceHelper;
    }


    /**
     * 兼容查询数据模型（epdm_dm中不存在时查询数据模型表单）
     */
    public DynamicObject queryDataModelCompatible(@NotNull Object pkId) {
        // The same id filter is used for both lookups, so pkId must be an id that is valid in
        // either place.
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Tries the "epdm_dm" list first; only this source supplies details_tag, which
        // getDataModelFields(DynamicObject) parses.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog.number,details_tag", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            // Fallback to the data model form, which selects catalog and table instead of
            // catalog.number and details_tag, so callers must not assume the same fields are
            // present in the result.
            dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
                    "id,number,name,catalog,table", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                // Raised only when neither source has the id, so a non-null result is guaranteed
                // on return.
                throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business"));
            }
        }
        return dynamicObject;
    }

    /**
     * 查询数据模型
     */
    public DynamicObject queryDataModel(@NotNull Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Unlike queryDataModelCompatible there is no fallback; the selected fields include
        // details_tag, which getDataModelFields(DynamicObject) and getIscModelFields rely on.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm",
                "id,number,name,catalog,catalog.number,remark,details_tag,type,modifytime", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("数据模型不存在。", "DataModelServiceHelper_1", "epm-epml-business"));
        }
        return dynamicObject;
    }

    /**
     * 自动填充数据模型标签（源字段，通过字段自动填充标签）
     */
    public void autoFillDataModelLabel(Map<String, String> labelMapping, IFormView view, IDataModel model,
                                       String entryName, String fieldName, String labelName) {
        // Walks every row of the named entry and overwrites the label column only where the row's
        // field value has a mapping; rows without a mapping keep their current label.
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        for (DynamicObject dy : entryEntity) {
            String fieldValue = dy.getString(fieldName);
            if (labelMapping.containsKey(fieldValue)) {
                dy.set(labelName, labelMapping.get(fieldValue));
            }
        }
        // Refreshes the entry on the client so the labels set directly on the row objects become
        // visible.
        view.updateView(entryName);
    }

    /**
     * 根据数据模型获取映射，key为字段名，值为标签
     */
    public Map<String, String> getLabelMappingById(@NotNull Object pkId) {
        // Maps each top-level field name to its label; a repeated field name keeps the label of
        // the last occurrence.
        Map<String, String> labelMapping = new HashMap(16);
        JSONArray fieldArray = getDataModelFields(pkId);
        // An empty map is returned when the model has no fields, so callers can look up keys
        // without a null check.
        if (fieldArray == null || fieldArray.isEmpty()) {
            return labelMapping;
        }
        // Only top-level entries are read, so subfields stored under "fields" (including language
        // subfields) get no mapping.
        for (Object fields : fieldArray) {
            JSONObject jsonObject = (JSONObject) fields;
            labelMapping.put(jsonObject.getString("field"), jsonObject.getString("label"));
        }
        return labelMapping;
    }

    /**
     * 数据模型字段
     * @param dataModelId
     * @return
     */
    public List<DataModelFieldBean> getDataModelFieldList(long dataModelId) {
        List<DataModelFieldBean> result = new ArrayList<>(10);
        // An id of 0 is treated as no model and yields an empty list without querying.
        if (dataModelId != 0) {
            //字段
            JSONArray dataModelFields = getDataModelFields(dataModelId, EpdmDmPresetEnum.dseq.s());

            // Fields come ordered by the dseq sequence column; only top-level entries are turned
            // into beans.
            if (dataModelFields != null) {
                for (Object obj : dataModelFields) {
                    JSONObject jsonObject = (JSONObject) obj;

                    DataModelFieldBean fieldBean = new DataModelFieldBean();

                    // Entries without an id are skipped, so the list holds only fields that carry
                    // an id.
                    Long id = jsonObject.getLong("id");
                    if (id != null) {
                        fieldBean.setId(id);
                        fieldBean.setSrcField(jsonObject.getString("srcfield"));
                        fieldBean.setField(jsonObject.getString("field"));
                        fieldBean.setName(jsonObject.getString("label"));
                        // The "fieldType" key holds the preset label column, and "data_type" the
                        // preset datatype column, as set in getDataModelFieldsNoML.
                        fieldBean.setDataModelFieldTypeEnum(DataModelFieldTypeEnum.getFieldTypeByValue(jsonObject.getString("fieldType")));
                        fieldBean.setDbFieldDateTypeEnum(DbFieldDateTypeEnum.getByNumber(jsonObject.getString("data_type")));
                        result.add(fieldBean);
                    }


                }
            }

        }
        return result;
    }
    /**
     * 根据数据模型获取字段信息
     */
    public JSONArray getDataModelFields(@NotNull Object pkId) {
        return getDataModelFields(pkId, null);
    }

    /**
     * 根据数据模型获取字段信息
     */
    public JSONArray getDataModelFields(@NotNull Object pkId, String orderBys) {
        // Builds the field tree first and then adds the language subfields, so every public field
        // lookup sees multilingual fields already split.
        JSONArray dataModelFieldsNoML = getDataModelFieldsNoML(pkId, orderBys);
        return addMlFields(dataModelFieldsNoML);
    }


    /**
     * Changes the given array in place and returns the same reference; null passes through
     * unchanged.
     */
    public JSONArray addMlFields(JSONArray dataModelFieldsNoML) {
        if (dataModelFieldsNoML != null) {
            // 为ML字段拆分zh_CN/zh_TW/en_US三个子字段
            Queue<Object> fields = new LinkedList<>(dataModelFieldsNoML);
            while (!fields.isEmpty()) {
                Object field = fields.poll();
                if (field instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) field;
                    String dataType = jsonObject.getString("data_type");
                    // A multilingual field gets three fixed subfields; its existing "fields" array
                    // is replaced and not walked further.
                    if ("ml_string".equals(dataType)) {
                        String pLongNumber = jsonObject.getString("fullnumber");
                        // A missing fullnumber becomes empty, so a child fullnumber then starts
                        // with a dot, e.g. ".zh_CN".
                        pLongNumber = pLongNumber == null ? "" : pLongNumber;
                        String pId = jsonObject.getString("id");

                        // 多语言字段拆分
                        JSONArray childFields = new JSONArray();
                        childFields.add(buildMLFieldObj("zh_CN", pLongNumber, pId, ResManager.loadKDString("简体中文", "DataModelServiceHelper_6", "epm-epml-business", new Object[0])));
                        childFields.add(buildMLFieldObj("zh_TW", pLongNumber, pId, ResManager.loadKDString("繁体中文", "DataModelServiceHelper_7", "epm-epml-business", new Object[0])));
                        childFields.add(buildMLFieldObj("en_US", pLongNumber, pId, ResManager.loadKDString("英文", "DataModelServiceHelper_8", "epm-epml-business", new Object[0])));
                        // For example a field with fullnumber "name" and id "7" ends up with
                        // children name.zh_CN, name.zh_TW and name.en_US, each with pid "7".
                        jsonObject.put("fields", childFields);
                    } else {
                        // Non-multilingual fields only pass their children on to the queue; they
                        // are not changed.
                        JSONArray childFields = jsonObject.getJSONArray("fields");
                        if (childFields != null) {
                            fields.addAll(childFields);
                        }
                    }
                }
            }
        }
        return dataModelFieldsNoML;
    }

    /**
     * Builds one language subfield as a non-key, optional plain string whose field is the locale
     * code and whose fullnumber is the parent's path plus that code.
     */
    private JSONObject buildMLFieldObj(String number, String parentNumber, String parentId, String label) {
        JSONObject r = new JSONObject();
        r.put("is_primary_key", false);
        r.put("field", number);
        r.put("fullnumber", parentNumber + "." + number);
        r.put("is_required", false);
        r.put("data_type", "string");
        r.put("label", label);
        // A new global id is generated on each call, so these subfield ids differ between calls
        // for the same model.
        r.put("id", GlobalIdUtil.genGlobalLongId() + "");
        r.put("pid", parentId);
        r.put("fieldType", "1");
        r.put("srcfield", "");
        return r;
    }

    /**
     * 根据数据模型获取字段信息
     * @param pkId
     * @param orderBys
     * @return 字段树，子字段放在父字段的 fields 中
     */
    public JSONArray getDataModelFieldsNoML(@NotNull Object pkId, String orderBys) {
        // Picks preset field rows that belong to the model either as main model or as data model.
        QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=", pkId)
                .or(new QFilter(EpdmDmPresetEnum.datamodel.name(), "=", pkId));
        String select = EpdmDmPresetEnum.get().selectFields();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), select , new QFilter[]{qFilter}, orderBys);
        // In integrated (combo) mode field names are lowercased with the root locale before use,
        // so both field and fullnumber are lowercase then.
        boolean isCombo = IntegratedModeUtils.isCombo(IDUtils.toLong(pkId));

        if (null != dynamicObjects && !dynamicObjects.isEmpty()) {
            JSONArray rows = new JSONArray(dynamicObjects.size());
            // LinkedHashMap 保持顺序，方便后面构造树结构
            Map<Long, JSONObject> map = new LinkedHashMap<>(dynamicObjects.size());
            // First pass turns every row into a JSON field keyed by its id; ids and pids are
            // stored as strings, while the map key stays a Long.
            dynamicObjects.forEach(dy -> {
                JSONObject r = new JSONObject();
                r.put("is_primary_key", EpdmDmPresetEnum.isprimary.getBoolean(dy));
                String field = EpdmDmPresetEnum.field.getString(dy);
                String fieldStr = isCombo ? field.toLowerCase(Locale.ROOT) : field;
                r.put("field", fieldStr);
                r.put("fullnumber", fieldStr);
                r.put("is_required", EpdmDmPresetEnum.required.getBoolean(dy));
                r.put("data_type", EpdmDmPresetEnum.datatype.getString(dy));
                r.put("label", EpdmDmPresetEnum.content.getString(dy));
                r.put("id", EpdmDmPresetEnum.id.getLong(dy) + "");
                r.put("pid", EpdmDmPresetEnum.pid.getLong(dy) + "");
                r.put("fieldType", EpdmDmPresetEnum.label.getString(dy));
                r.put("srcfield", EpdmDmPresetEnum.srcfield.getString(dy));
                // Rows are all collected before any linking, so a child whose parent row comes
                // later in the order is still attached correctly.
                map.put(EpdmDmPresetEnum.id.getLong(dy), r);
            });

            // Second pass: each row goes under its parent when the parent id is among the loaded
            // rows, otherwise it becomes a root; insertion order keeps children in query order.
            for (Map.Entry<Long, JSONObject> entry : map.entrySet()) {
                JSONObject row = entry.getValue();
                Long pid = row.getLong("pid");
                JSONObject parentRow = map.get(pid);
                if (null != parentRow) {
                    String pFullNumber = parentRow.getString("fullnumber");
                    String fieldNumber = row.getString("field");
                    // Makes the child's field relative to its parent: with parent fullnumber
                    // "head" and child field "head.code" the field becomes "code", while
                    // fullnumber keeps "head.code".
                    String _fieldNumber = fieldNumber.replace(pFullNumber + ".", "");
                    // If stripping the prefix leaves nothing, the original field name is kept.
                    if (!_fieldNumber.isEmpty()) {
                        row.put("field", _fieldNumber);
                    }
                    JSONArray childFields = parentRow.getJSONArray("fields");
                    if (null == childFields) {
                        childFields = new JSONArray();
                        parentRow.put("fields", childFields);
                    }
                    childFields.add(row);
                } else {
                    // Rows whose pid is not a loaded id, including top-level rows, are the roots
                    // of the returned tree.
                    rows.add(row);
                }
            }

            return rows;
        } else {
            //兼容botp
            DynamicObject dynamicObject = queryDataModel(pkId);
            // With no preset field rows the fields are read from the model's details_tag JSON;
            // queryDataModel throws when the model is not in "epdm_dm".
            return getDataModelFields(dynamicObject);
        }
    }

    /**
     * 根据数据模型获取字段信息
     */
    public List<Map<String, Object>> getIscModelFields(@NotNull Object pkId) {
        // Reads fields only from details_tag, not from the preset field rows, and only at the top
        // level.
        DynamicObject dynamicObject = queryDataModel(pkId);
        JSONArray fields = getDataModelFields(dynamicObject);
        List<Map<String, Object>> rows = new ArrayList(8);
        if (null != fields && !fields.isEmpty()) {
            int size = fields.size();

            for(int i = 0; i < size; ++i) {
                JSONObject obj = fields.getJSONObject(i);
                Map<String, Object> r = new HashMap(obj.size());
                // Each row is keyed by the preset field names, so the result has the same shape as
                // a preset field row.
                r.put(EpdmDmPresetEnum.isprimary.s(), obj.getBoolean("is_primary_key"));
                r.put(EpdmDmPresetEnum.field.s(), obj.getString("field"));
                r.put(EpdmDmPresetEnum.required.s(), obj.getBoolean("is_required"));
                r.put(EpdmDmPresetEnum.datatype.s(), obj.getString("data_type"));
                r.put(EpdmDmPresetEnum.content.s(), obj.getString("label"));
                rows.add(r);
            }
        }

        return rows;
    }

    /**
     * 数据模型的主键字段
     * 1.主键
     * 2.Fid
     * 3.Fnumber
     * 4.包含create且包含date或者time的字段
     */
    public String getPrimaryKeyField(@NotNull DynamicObject model) {
        // Any model registered as a preset always uses "fid" and skips the field scan.
        if (null != DataModelPresetEnum.getDataModelPreset(model.getLong("id"))) {
            return "fid";
        }
        // Top-level fields only; priority is a flagged primary key, then fid, then fnumber, then a
        // field whose lowercased name holds "create" and "date" or "time".
        JSONArray fields = this.getDataModelFields(model.get("id"));
        String primaryKey = null;
        if (null != fields && !fields.isEmpty()) {
            int size = fields.size();
            String number = null;
            String createTime = null;
            String fid = null;

            for (int i = 0; i < size; ++i) {
                // The first field flagged as primary key wins and stops the scan, so later
                // fallback candidates are ignored.
                if (D.x(fields.getJSONObject(i).get("is_primary_key"))) {
                    primaryKey = fields.getJSONObject(i).getString("field");
                    break;
                }

                // Name matching is case-insensitive, but the original spelling is returned; for
                // fields "FNumber" and "CreateTime" with no key flag the result is "FNumber".
                String field = fields.getJSONObject(i).getString("field").toLowerCase(Locale.ROOT);
                // When several fields match one fallback rule, the last one in the list is kept.
                if (field.equals("fid")) {
                    fid = fields.getJSONObject(i).getString("field");
                } else if (field.equals("fnumber")) {
                    number = fields.getJSONObject(i).getString("field");
                } else if (field.contains("create") && (field.contains("date") || field.contains("time"))) {
                    createTime = fields.getJSONObject(i).getString("field");
                }
            }

            if (primaryKey == null) {
                primaryKey = fid;
            }

            if (primaryKey == null) {
                primaryKey = number;
            }

            if (primaryKey == null) {
                primaryKey = createTime;
            }

            // Null is returned when there are no fields or none matches any rule.
            return primaryKey;
        } else {
            return primaryKey;
        }
    }

    /**
     * 获取字段
     */
    public JSONArray getDataModelFields(DynamicObject dataModel) {
        // details_tag may be wrapped in parentheses; only one outer pair is removed before
        // parsing.
        String details = dataModel.getString("details_tag");
        if (details.startsWith("(") && details.endsWith(")")) {
            details = details.substring(1, details.length() - 1);
        }

        // A JSON null yields an empty array; otherwise the "fields" array is returned as stored,
        // which can be null if that key is absent.
        JSONObject jsonObject = JSONObject.parseObject(details);
        if (null == jsonObject) {
            return new JSONArray();
        } else {
            return jsonObject.getJSONArray("fields");
        }
    }

    /**
     * 资源过滤（数据表）
     */
    public QFilter getDataTableFilter() {
        // Limits a resource query to entries whose type is the data table resource type.
        return new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber());
    }

    /**
     * 资源过滤（EPM云应用）
     */
    public QFilter getEPMFilter() {
        return this.getEPMFilter("epdm_dm");
    }

    /**
     * Only the "epdm_dm" list is limited to the "epm" source app; for any other form a constant 1
     * = 1 condition is returned so the filter does not narrow the query.
     */
    public QFilter getEPMFilter(String billFormId) {
        if ("epdm_dm".equals(billFormId)) {
            return new QFilter("source_app", "=", "epm");
        } else {
            return new QFilter("1", "=", 1);
        }
    }

    public Map<Long,DynamicObject> queryDataModel(Collection<Long> ids){
        // Loads all listed models in one query and returns them keyed by id; ids that are not
        // found are simply absent from the map.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection list = QueryServiceHelper.query("epdm_dm", "id,number,name,catalog,remark,details_tag,type",
                new QFilter[]{qFilter});
        // Collectors.toMap throws on a repeated key, so the query must return each id at most
        // once.
        return list.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
    }

    /**
     * 获取数据模型业务扩展信息
     */
    public MDModel queryDataModelBizExt(@NotNull Object pkId) {
        // Null when the model is not found or has no usable business extension.
        DataModelBean dataModelBean = getDataModel(pkId);
        if (dataModelBean != null)
            return dataModelBean.getmDModel();
        else
            return null;
    }

    /**
     * 获取数据模型（含业务扩展信息）
     */
    public DataModelBean getDataModel(@NotNull Object dataModelId) {
        // Reads from the data model form; the business extension string and app id are needed to
        // build the MDModel.
        String select = String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.number.s(), EpdmDatamodelEnum.name.s(),
                EpdmDatamodelEnum.bizext.s(), EpdmDatamodelEnum.appid.s());
        DynamicObject dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), select, new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelId).toArray());
        // When the id is not a data model form id, it is treated as a preset id and mapped to its
        // main data model id; the cast needs a Long.
        if(dmModelDyn==null){
            // 数据模型主id
            Long dataModelMainId = DataModelPresetHelper.getDataModelMainId((Long) dataModelId);
            // A second miss leaves dmModelDyn null and the method returns null.
            dmModelDyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), select, new QFilter(EpdmDatamodelEnum.id.s(), "=", dataModelMainId).toArray());
        }
        if(dmModelDyn != null){
            DataModelBean dataModelBean = new DataModelBean(dmModelDyn.getLong("id"), dmModelDyn.getString("number"), dmModelDyn.getString("name"));
            String bizExt = dmModelDyn.getString(EpdmDatamodelEnum.bizext.s());
            if(StringUtils.isNotEmpty(bizExt)) {
                // The business extension is a comma separated list; with "101,x,202" the MDModel
                // gets the app id, 101 and 202, and the middle part is not used.
                String[] bizExts = bizExt.split(",");
                // Fewer than three parts leave the bean without an MDModel.
                if (bizExts.length >= 3) {
                    dataModelBean.setmDModel(new MDModel(dmModelDyn.getString(EpdmDatamodelEnum.appid.s()), IDUtils.toLong(bizExts[0]), IDUtils.toLong(bizExts[2])));
                }
            }
            return dataModelBean;
        }
        return null;
    }

    /**
     * Convenience overload for a single resource type with a different parameter order.
     */
    public Collection<Long> getDataModelIdByAppModel(ResourceTypeEnum type, String appid, Long appModelId) {
        return getDataModelIdByAppModel(appid, appModelId, type);
    }

    /**
     * Filters the data model form by resource type, optionally by app id and by app model id, and
     * returns the resource main ids mapped from the matching ids.
     */
    public Collection<Long> getDataModelIdByAppModel(String appid, Long appModelId, ResourceTypeEnum... types) {
        QFilter filter;
        // A single type uses equality; several types use an "in" filter over their numbers.
        if(types.length==1){
            filter = new QFilter(EpdmDatamodelEnum.type.s(), "=", types[0].getNumber());
        }else{
            Set<String> typeNumbers = new HashSet<>(types.length);
            for(ResourceTypeEnum type:types){
                typeNumbers.add(type.getNumber());
            }
            filter = new QFilter(EpdmDatamodelEnum.type.s(), "in", typeNumbers);
        }
        if (StringUtils.isNotEmpty(appid)) {
            filter.and(EpdmDatamodelEnum.appid.s(), "=", appid);
        }
        if (IDUtils.isNotNull(appModelId)) {
            // Matches extension strings whose first comma separated part is the app model id,
            // which is the part getDataModel reads as bizExts[0].
            filter.and(EpdmDatamodelEnum.bizext.s(), "like", appModelId + ",%");
        }
        DynamicObjectCollection list = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.id.s(), filter.toArray());
        // Results are the values of the mapping, so ids without an entry in it are dropped.
        Map<Long, Long> resMainIds = DataModelPresetHelper.getDataModelResMainIdMap(list.stream().map(e -> e.getLong(EpdmDatamodelEnum.id.s())).collect(Collectors.toList()));
        return resMainIds.values();
    }

    public QFilter getDataModelQfilterByAppModel(ResourceTypeEnum type, String appid, Long appModelId) {
        // Wraps the ids from getDataModelIdByAppModel in an "in" filter on id.
        return new QFilter("id", "in", getDataModelIdByAppModel(type, appid, appModelId));
    }

    /**
     * 根据数据模型获取字段信息列表
     */
    public List<FieldInfo> getDataModelFieldInfo(@NotNull Object pkId) {
        // Flattens the full field tree, including language subfields, into FieldInfo items in
        // depth-first order.
        try {
            JSONArray jsonArray = this.getDataModelFields(pkId);
            List<FieldInfo> fieldInfoList = new ArrayList(16);
            this.buildFieldInfo(null, jsonArray, fieldInfoList::add);
            return fieldInfoList;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * 构建字段树
     */
    public void buildFieldInfo(String parentNumber, JSONArray jsonArray, Consumer<FieldInfo> fieldInfoConsumer) {
        // Recursive pre-order walk: each field is passed to the consumer before its children, and
        // a null array ends that branch.
        if (jsonArray != null) {
            for (Object json : jsonArray) {
                JSONObject fieldJson = (JSONObject)json;
                FieldInfo fieldInfo = new FieldInfo();
                String number = fieldJson.getString("field");
                // Builds the dotted path from the relative field names: field "code" under "head"
                // becomes "head.code", and under it "zh_CN" becomes "head.code.zh_CN".
                if (parentNumber != null) {
                    number = parentNumber + "." + number;
                }

                fieldInfo.setId(fieldJson.getLong("id"));
                fieldInfo.setNumber(number);
                fieldInfo.setName(fieldJson.getString("label"));
                fieldInfo.setType(fieldJson.getString("data_type"));
                fieldInfoConsumer.accept(fieldInfo);
                JSONArray childFields = fieldJson.getJSONArray("fields");
                // The child call gets the full dotted number as its parent, so nesting depth has
                // no limit.
                if (childFields != null) {
                    this.buildFieldInfo(number, childFields, fieldInfoConsumer);
                }
            }
        }

    }

    /**
     * 数据模型树初始化
     */
    public void initDataModelTree(TreeView treeView, String focusNodeId) {
        // Uses no permission filter and shows names without numbers.
        initDataModelTree(treeView, focusNodeId, false, false);
    }


    public void initDataModelTree(TreeView treeView, String focusNodeId, boolean needPerm, boolean showNumber) {
        // A null focus id keeps the tree's current focus node.
        focusNodeId = focusNodeId == null ? treeView.getTreeState().getFocusNodeId() : focusNodeId;

        // Loads catalogs under the EPM root catalog long number, except the hidden preset
        // catalogs.
        QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        qFilter.and(CataLogPresetEnum.hideCatalogFilter());

        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        // The catalog tree is built first; data models are then hung under its leaf catalogs.
        AbstractTreeBuilder treeBuilder = DataModelTreeBuilderHelper.buildTree(context, treeView);
        TreeNode root = treeBuilder.getRoot();

        // Only "epm" data models are shown, excluding the voucher, balance and cash flow entities
        // listed in CkFilterEntity.
        QFilter dataModelFilter = new QFilter("source_app", "=", "epm").and("id", "not in", CkFilterEntity);
        // With permission on, a null permission filter leaves the list unrestricted.
        if (needPerm) {
            QFilter permFilter = DataModelPermHelper.getDataModelListPermQFilter(null);
            if (permFilter != null) {
                dataModelFilter.and(permFilter);
            }
        }
        IFormView view = treeView.getView();
        if (view != null) {
            // A serialized filter stored in the page cache under "customQfilter" further narrows
            // the data models.
            String qfStr = view.getPageCache().get("customQfilter");
            if (StringUtils.isNotEmpty(qfStr)) {
                dataModelFilter.and(QFilter.fromSerializedString(qfStr));
            }
        }
        DynamicObjectCollection dataModels = QueryServiceHelper.query("epdm_dm", "id,number,name,catalog,type.number",
                new QFilter[]{dataModelFilter});
        // The id list and the set hold the same ids; the list feeds the main id lookups and the
        // set drives pruning.
        Map<Long, List<DynamicObject>> dataModelMap = groupDataModelByCatalog(dataModels);
        List<Long> idList = dataModels.stream().map(dataModel -> dataModel.getLong("id")).collect(Collectors.toList());
        Set<Long> dataModelIds = new HashSet<>(idList);

        // Returns a pruned copy that keeps only catalog branches leading to at least one data
        // model.
        TreeNode finalRoot = addDataModelToTree(root, dataModelMap, idList, dataModelIds);
        if (showNumber && finalRoot != null) {
            // Appends the long number in parentheses to the text of each visited node that has
            // one, passing a limit of 20 to iterate.
            finalRoot.iterate(20, node -> {
                if (node.getLongNumber() != null) {
                    node.setText(node.getText() + "(" + node.getLongNumber() + ")");
                }
            });
        }
        // The cache is updated and the old nodes removed only when there is a tree; with no
        // catalog root the view is left unchanged.
        if (finalRoot != null) {
            DataModelTreeBuilderHelper.cacheNode(treeView, finalRoot);
            // 添加到树中
            treeView.deleteAllNodes();
            treeView.addNode(finalRoot);
        }
    }

    /**
     * 目录下数据模型添加到数据模型树中
     */
    private TreeNode addDataModelToTree(TreeNode root, Map<Long, List<DynamicObject>> dataModelMap, List<Long> idList, Set<Long> dataModelIds) {
        // No catalog root means nothing to show, and the caller skips updating the tree.
        if (root == null) {
            return null;
        }
        Queue<TreeNode> childrenNode = new LinkedList<>();
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(root);
        // Breadth-first walk collecting the leaf catalog nodes; only these receive data model
        // children.
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            // Models whose catalog is not a leaf of the catalog tree are not attached and are
            // therefore pruned away.
            if (CollectionUtils.isEmpty(children)) {
                childrenNode.add(node);
            } else {
                for (TreeNode child : node.getChildren()) {
                    queue.add(child);
                }
            }
        }
        // Names come from the main data model where a mapping exists, so a preset copy shows the
        // main model's name.
        Map<Long, Long> dataModelToMain = DataModelPresetHelper.getDataModelMainIdMap(idList);
        Map<Long, String> dataModelNames = DataModelPresetHelper.getDataModelNameMap(dataModelToMain);
        for (TreeNode node : childrenNode) {
            Long nodeId = D.l(node.getId());
            // Leaf catalogs without models are skipped here and removed later by pruning.
            if (!dataModelMap.containsKey(nodeId)) {
                continue;
            }
            List<DynamicObject> dataModels = dataModelMap.get(nodeId);
            for (DynamicObject dataModel : dataModels) {
                Long dataModelId = dataModel.getLong("id");
                String dataModelName = dataModel.getString("name");
                if (dataModelNames != null && dataModelNames.containsKey(dataModelId)) {
                    dataModelName = dataModelNames.get(dataModelId);
                }
                // The data model node uses the catalog id as parent id and the data model id as
                // its own id; its long number is the model number.
                TreeNode dataModelNode = new TreeNode(node.getId(), D.s(dataModelId), dataModelName);
                dataModelNode.setLongNumber(dataModel.getString("number"));
                dataModelNode.setType(dataModel.getString("type.number"));
                node.addChild(dataModelNode);
            }
        }

        // 构建修剪后的树结构
        TreeNode newRoot = new TreeNode(root.getParentid(), root.getId(), root.getText());
        newRoot.setLongNumber(root.getLongNumber());
        newRoot.setType(root.getType());

        // The root itself is always kept, even when no child branch survives pruning.
        if (!CollectionUtils.isEmpty(root.getChildren())) {
            for (TreeNode child : root.getChildren()) {
                TreeNode pruned = buildPrunedTree(child, dataModelIds);
                if (pruned != null) {
                    newRoot.addChild(pruned);
                }
            }
        }

        return newRoot;
    }

    /**
     * 构建目录数据模型树（留下包含数据模型的）
     */
    private TreeNode buildPrunedTree(TreeNode node, Set<Long> dataModelIds) {
        // 如果节点本身是数据模型，保留
        if (dataModelIds.contains(D.l(node.getId()))) {
            // Model nodes are kept as they are, without copying their children.
            return node;
        }

        // 子节点为空直接 return null
        if (CollectionUtils.isEmpty(node.getChildren())) {
            // A catalog with no children carries no model and is dropped.
            return null;
        }

        // 构建保留结构节点
        TreeNode newNode = new TreeNode(node.getParentid(), node.getId(), node.getText());
        newNode.setLongNumber(node.getLongNumber());
        newNode.setType(node.getType());

        // 处理子节点
        for (TreeNode child : node.getChildren()) {
            // Children are pruned recursively; only non-null results are added to the copy.
            TreeNode prunedChild = buildPrunedTree(child, dataModelIds);
            if (prunedChild != null) {
                newNode.addChild(prunedChild);
            }
        }

        // 仅返回包含数据模型的结构
        return CollectionUtils.isEmpty(newNode.getChildren()) ? null : newNode;
    }

    /**
     * 根据目录id分组数据模型
     */
    private Map<Long, List<DynamicObject>> groupDataModelByCatalog(DynamicObjectCollection dataModels) {
        // Groups models by their catalog id, keeping the query order inside each group.
        Map<Long, List<DynamicObject>> dataModelMap = new HashMap<>(16);
        for (DynamicObject dataModel : dataModels) {
            Long catalog = dataModel.getLong("catalog");
            if (dataModelMap.containsKey(catalog)) {
                dataModelMap.get(catalog).add(dataModel);
            } else {
                dataModelMap.put(catalog, CollectionUtils.newArrayList(dataModel));
            }
        }
        return dataModelMap;
    }

    /**
     * True only for the long numbers in modifyCatalogPreset.
     */
    public boolean isModifyCatalogPreset(String longNumber) {
        return modifyCatalogPreset.contains(longNumber);
    }

    /**
     * 获取目录排序
     */
    public int getCatalogPriority(Long catalogId) {
        DynamicObject catalog = null;
        // A null id skips the query and falls through to the default.
        if (IDUtils.isNotNull(catalogId)) {
            catalog = QueryServiceHelper.queryOne("iscx_catalog", "id,name,priority",
                    new QFilter("id", "=", catalogId).toArray());
        }
        // 999 is returned when the id is null or the catalog does not exist.
        return null != catalog ? catalog.getInt("priority") : 999;
    }

    public boolean checkCatalogName(Long catalogId, Long parentId, String name) {
        // Names must be unique among the catalogs sharing one parent.
        QFilter filter = new QFilter("parent", "=", parentId);
        filter.and("name", "=", name);
        // When a catalog id is given it is an edit, so the catalog itself is excluded from the
        // duplicate check.
        if (IDUtils.isNotNull(catalogId)) {
            filter.and("id", "!=", catalogId);
        }

        // A duplicate throws instead of returning false, so the method returns true or raises.
        if (QueryServiceHelper.exists("iscx_catalog", filter.toArray())) {
            throw new KDBizException(ResManager.loadKDString("已存在相同名称的目录", "DataModelServiceHelper_2", "epm-epml-business"));
        } else {
            return true;
        }
    }

    public String queryDataModelTableName(@NotNull Object pkId){
        String table = null;
        // The id is first mapped to its main data model id; the table name is read from that main
        // model.
        Map<Long, Long> dmMainIds = DataModelPresetHelper.getDataModelMainIdMap(Lists.newArrayList((Long)pkId));
        Long dmMainId = dmMainIds.get(pkId);
        // Without a main id the result is null.
        if(IDUtils.isNotNull(dmMainId)){
            DynamicObject dyn = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.table.s(), new QFilter(EpdmDatamodelEnum.id.s(), "=", dmMainId).toArray());
            table = EpdmDatamodelEnum.table.getString(dyn);
        }
        return table;
    }

    public boolean checkTableExist(Long datamodelId){
        // Three checks in order: the model has run its DDL, the physical table exists, and every
        // top-level field has a column.
        Map<Long, Boolean> dataModelTableExist = DataModelPresetHelper.getDataModelTableExistMap(Lists.newArrayList(datamodelId),null);
        Boolean tableExist = dataModelTableExist.get(datamodelId);

        // A missing entry in the map counts the same as false.
        if (null != tableExist && tableExist) {
            String tableName = queryDataModelTableName(datamodelId);

            EPDMDBCommonService dbService = EPDMDBService.get(datamodelId);
            // The database service is chosen per data model, so the table is checked in that
            // model's database.
            if (!dbService.exitsTable(tableName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据模型表不存在“%s”。", "DataModelServiceHelper_4", "epm-epml-business")
                        , tableName));
            }
            // Passes the service on so the column check reuses it rather than looking it up again.
            return checkTableColumnExist(datamodelId, getDataModelFields(datamodelId), tableName, dbService);
        }else{
            // Raised when the DDL flag is false or absent.
            throw new KDBizException(ResManager.loadKDString("数据模型未执行DDL。", "DataModelServiceHelper_3", "epm-epml-business"));
        }
    }

    public boolean checkTableColumnExist(Long datamodelId, JSONArray presetFields, String tableName, EPDMDBCommonService dbService) {
        // A null service is replaced by the one for the data model id.
        dbService = null != dbService ? dbService : EPDMDBService.get(datamodelId);
        // Model field names and column names are compared lowercased. Only top-level fields are
        // checked, and the first missing one is reported.
        Set<String> fields = presetFields.stream().map(e -> (String) ((JSONObject) e).get("field")).collect(Collectors.toSet());
        // Column names come from the live table, so the check reflects the current schema.
        List<String> dbColumns = dbService.getColumnNames(tableName);
        List<String> tableColumnsLower = dbColumns.stream().map(String::toLowerCase).collect(Collectors.toList());
        // With table columns "FID" and "FNAME" and fields "fid" and "fcode", "fcode" is reported;
        // if several are missing, which one appears depends on set iteration order.
        String noExistField = fields.stream().filter(e -> !tableColumnsLower.contains(e.toLowerCase(Locale.ROOT))).findFirst().orElseGet(() -> null);
        if (StringUtils.isNotEmpty(noExistField)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”未执行DDL。", "DataModelServiceHelper_5", "epm-epml-business")
                    , noExistField));
        }
        return true;
    }

    public MDModel queryDataModelBizExtByPreModel(Long preModelId){
        MDModel mdModel = null;
        // Maps a preset model id to its main data model id and reads the extension from that; null
        // when there is no mapping.
        Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Collections.singleton(preModelId));
        if (dataModelMainIdMap != null) {
            Long dataModelMainId = dataModelMainIdMap.get(preModelId);
            if (dataModelMainId != null) {
                mdModel = queryDataModelBizExt(dataModelMainId);
            }
        }
        return mdModel;
    }


    /**
     * 判断是否为实体模型
     */
    public boolean isEntityModel(Long resModelId) {
        // The resource model id is mapped to its main id first; an id without a mapping is not an
        // entity model.
        Map<Long, Long> dataModelMainIdMap = DataModelPresetHelper.getDataModelMainIdMap(Sets.newHashSet(resModelId));
        Long mainId = dataModelMainIdMap.get(resModelId);
        if (mainId == null) {
            return false;
        }
        QFilter qId = new QFilter("id", "=", mainId);
        // True only when the main data model row exists with the data entity resource type.
        QFilter qType = new QFilter("type", "=", ResourceTypeEnum.DataEntity.getNumber());
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId()
                , new QFilter[]{qId, qType});
    }


    public void catalogF7CommonSelect(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the catalog field gets the filter hiding preset catalogs; other F7 fields are left
        // as they are.
        if (name.equals(EpdmDatamodelEnum.catalog.s())) {
            event.addCustomQFilter(CataLogPresetEnum.hideCatalogFilter());
        }
    }



    public IDataEntityProperty getFieldProp(IDataEntityType dataEntityType, String fieldKey){
        IDataEntityProperty property = null;
        // Null type or key yields null.
        if (dataEntityType == null || fieldKey ==null) {
            return property;
        }else {
            // An exact key match is tried first, so a property whose key itself holds a dot is
            // found directly.
            property = dataEntityType.getProperties().get(fieldKey);
            if (property == null) {
                // Otherwise the key is split at the first dot: "entry.field" looks up "entry" and
                // searches "field" in its item type, and deeper paths recurse further.
                int signIndex = fieldKey.indexOf(".");
                if(signIndex > -1){
                    IDataEntityProperty pProperty = dataEntityType.getProperties().get(fieldKey.substring(0,signIndex));
                    // Only complex and entry properties are followed; for any other property type
                    // the result stays null.
                    if(pProperty instanceof DynamicComplexProperty){
                        property = getFieldProp(((DynamicComplexProperty)pProperty).getComplexType() , fieldKey.substring(signIndex+1));
                    } else if (pProperty instanceof EntryProp) {
                        property = getFieldProp(((EntryProp) pProperty).getDynamicCollectionItemPropertyType() , fieldKey.substring(signIndex+1));
                    }

                }

            }
            return property;
        }
    }

    public String getFiledDataType(IDataEntityType dataEntityType, String fieldKey) {
        // "unknown" is returned when the property cannot be resolved.
        String result = "unknown";
        IDataEntityProperty property = getFieldProp(dataEntityType, fieldKey) ;

        if (property != null){
            result = getDataTypeByProp(property);
        }
        return result;
    }


    public String getDataTypeByProp(IDataEntityProperty property) {
        // Framework property kinds are checked in a fixed order and the first match decides the
        // name, before the Java type is considered.
        if (property instanceof BasedataProp) {
            return "long";
        }
        if (property instanceof EntryProp) {
            return "ENTRY";
        }
        if (property instanceof MulBasedataProp) {
            return "REF";
        }
        if (property instanceof MuliLangTextProp) {
            return "ml_string";
        }
        if (property instanceof BooleanProp) {
            return "boolean";
        }
        if (property instanceof ComboProp) {
            return "ENUM";
        }
        // Other properties are named from the simple name of their Java type; any failure there
        // gives "unknown".
        try {
            return formatDataType(property.getPropertyType().getSimpleName());
        } catch (Exception e) {
            return "unknown";
        }
    }

    public String formatDataType(String type) {
        String transType = null;
        // Matching ignores case and surrounding spaces, e.g. "Integer" and "int" both give
        // "integer" and "Date" gives "datetime".
        switch (type.trim().toLowerCase(Locale.ENGLISH)) {
            case "string":
            case "ilocalestring":
                transType = "string";
                break;
            case "int":
            case "integer":
                transType = "integer";
                break;
            case "long":
                transType = "long";
                break;
            case "boolean":
                transType = "boolean";
                break;
            case "date":
                transType = "datetime";
                break;
            case "bigdecimal":
                transType = "decimal";
                break;
            case "double":
                transType = "double";
                break;
            case "dynamicobject":
                transType = "REF";
                break;
            case "entrytype":
                transType = "ENTRY";
                break;
            // An unrecognised name is returned exactly as given, neither trimmed nor lowercased,
            // e.g. "Timestamp" stays "Timestamp".
            default:
                transType = type;
        }
        return transType;
    }



}
