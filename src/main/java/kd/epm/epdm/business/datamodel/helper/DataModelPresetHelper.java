/*
 * Reads data-model preset rows (form "epdm_dm_preset") and uses them to resolve reference values,
 * build list and filter columns, open lookup forms and map data-model ids. Most reads go through
 * queryPresetByFilter, which adds a catalog-prefix condition to the caller's filter, sorts by
 * "dseq" and groups the rows by their "type" column into EPDMDataModelPreset objects. Reference
 * lookups branch on the preset's refType: Entityobject uses ref as the entity number,
 * Assistantdata and Enum query fixed entities filtered by ref, and Datamodel runs SQL against the
 * model's own table. Several methods take maps or collections that they fill in place, plus
 * Runnable callbacks that run only after the fill, so those callbacks can read the filled data.
 * The class holds no state and cannot be instantiated.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.service.EPDMDBService;
import kd.epm.epdm.common.util.ListColumnEditUtil;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

public class DataModelPresetHelper {

    public static final String STATUS_DEL = "-1";

    /**
     * Returns the raw non-preset Line rows of the voucher data model that carry the DIM label,
     * with only the listed columns selected.
     */
    public static DynamicObjectCollection queryVoucherDim(Boolean syncbalance) {
        QFBuilder qfBuilder = new QFBuilder("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("ispreset", "=", false).and("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        // A null argument adds no syncbalance condition, so rows with true and false are both
        // returned.
        if(null!=syncbalance){
            qfBuilder.add("syncbalance", "=", syncbalance);
        }
        String selectFields = String.join(",", "content", "datatype", "reftype",
                "ref", "reffield", "showfields", "remark", "field");
        return QueryServiceHelper.query("epdm_dm_preset",
                selectFields, qfBuilder.toArray());
    }

    /**
     * Runs two lookups in parallel: the voucher-desc form's alias-to-property map and the voucher
     * model's Line presets. It then maps each preset field, upper-cased to match the alias keys,
     * to its property. Only properties of type String are kept, and their property names are
     * returned.
     */
    public static Set<String> getDimSetting() {
        EpbsFuture<Map<String, IDataEntityProperty>> aliasToPropertyFuture = EpbsFuture.supplyAsync(() -> {
            String formId = "epdm_voucherdesc";
            return MetadataUtil.getAliasToProperty(formId);
        });

        EpbsFuture<Collection<EPDMDataModelPreset>> lineFieldFuture = EpbsFuture.supplyAsync(() -> {
            Multimap<String, EPDMDataModelPreset> presetMultimap = DataModelPresetHelper.queryPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
            return presetMultimap.get(DataModelPresetFieldTypeEnum.Line.name());
        });

        EpbsFuture<Set<String>> bothFuture = lineFieldFuture.thenCombine(aliasToPropertyFuture, (lineField, aliasToProperty) -> {
            return lineField.stream().map(EPDMDataModelPreset::getField)
                    .map(String::toUpperCase)
                    .map(aliasToProperty::get)
                    .filter(p -> p.getPropertyType() == String.class)
                    .map(IMetadata::getName)
                    .collect(Collectors.toSet());
        });

        // join blocks the caller until both asynchronous lookups and the combine step have
        // finished.
        return bothFuture.join();
    }

    /**
     * 查询币别编码Id 映射，并执行后续动作
     * @param numberToCurrencyMap
     * @param currencyNumberSet
     * @param setCurrencyIdFuncList 回调接口
     */
    public static void queryCurrencyAccNumberIdMapThenDoAction2(Map<String, DynamicObject> numberToCurrencyMap,
                                                                 Set<String> currencyNumberSet,
                                                                 List<Runnable> setCurrencyIdFuncList) {
        // Loads every currency whose number is in the set and fills the caller's map keyed by
        // number. A number with no currency is simply left out. The callbacks run after the whole
        // map is filled, so they can read every loaded currency.
        DynamicObject[] currencies = BusinessDataServiceHelper.load(
                "bd_currency",
                String.join(",", "id", "number", "name", "amtprecision", "priceprecision", "sign", "isshowsign"),
                new QFilter[]{new QFilter("number", "in", currencyNumberSet)});

        // When two loaded objects share a number, the one read later replaces the earlier one.
        for (DynamicObject dynamicObject : currencies) {
            String number = dynamicObject.getString("number");
            numberToCurrencyMap.put(number, dynamicObject);
        }

        // 设置币别所对应ID
        setCurrencyIdFuncList.forEach(Runnable::run);
    }

    /**
     * 查询科目成员名称映射，并执行后续动作
     * @param presetEnum
     * @param accountNumberNameMap
     * @param accList
     * @param setAccNameFunc 回调接口
     */
    public static void queryPresetAccNumberNameMapThenDoAction(DataModelPresetEnum presetEnum,
                                                               Map<String, String> accountNumberNameMap,
                                                               Collection<String> accList,
                                                               List<Runnable> setAccNameFunc) {
        // Account presets are the ones whose field is "faccount"; the rest of the work is the
        // generic number-to-name lookup.
        String targetField = "faccount";
        DataModelPresetHelper.queryPresetFieldNumberNameMapThenDoAction(presetEnum,
                accountNumberNameMap, accList, setAccNameFunc, targetField);
    }

    /**
     * 查询预置字段成员名称映射，并执行后续动作
     * @param presetEnum
     * @param numberNameMap 更新此映射内容
     * @param numberList 更新此列表内容
     * @param setFieldNameFunc 回调接口
     * @param targetField
     */
    public static void queryPresetFieldNumberNameMapThenDoAction(DataModelPresetEnum presetEnum,
                                                                 Map<String, String> numberNameMap,
                                                                 Collection<String> numberList,
                                                                 Collection<Runnable> setFieldNameFunc,
                                                                 String targetField) {
        // Reads the presets of the given model whose field is targetField and resolves each one
        // separately, so a model with several matching presets fills the map several times and
        // runs the callbacks once per preset that qualifies. The caller's numberNameMap is changed
        // in place and numberList is only read.
        Multimap<String, EPDMDataModelPreset> preset = queryPresetByFilter(qFilter -> qFilter.and("field", "=", targetField)
                .and("datamodel.number", "=", presetEnum.getNumber()));
        preset.forEach((k, v) -> {
            // Datamodel references are resolved by SQL on the model table. In this branch the
            // callbacks run even when no name was found.
            if (DataModelRefTypeEnum.Datamodel.name().equals(v.getRefType())){
                List<String> showFieldList = JSONArray.parseArray(v.getShowFields(), String.class);
                // numberList is copied into a HashSet, so duplicate numbers become one query
                // parameter.
                numberNameMap.putAll(qryRefShowNameByTable(v, showFieldList, new HashSet<>(numberList)));
                setFieldNameFunc.forEach(Runnable::run);
                return;
            }
            String ref = v.getRef();
            String refType = v.getRefType();
            // For an Entityobject reference the ref value is the entity number itself; the two
            // branches below replace it with a fixed entity.
            String dataEntityNumber = ref;
            // "1 = 1" is a neutral base condition, so each branch can and() its own restriction
            // onto it.
            QFilter qFilter = new QFilter("1", "=", 1);
            if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                dataEntityNumber = "bos_assistantdata_detail";
                qFilter.and("group", "=", LongUtil.toLong(ref));
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                dataEntityNumber = "epdm_datamodelenumf7";
                qFilter.and("ref", "=", LongUtil.toLong(ref));
            } else if (!DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                return;
            }
            // The cast requires the referenced entity to be a base-data type, because the number
            // and name property names come from its metadata.
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            String number = dataEntityType.getNumberProperty();
            String name = dataEntityType.getNameProperty();
            // If two rows share a number, the merge function keeps the first name returned.
            Map<String, String> collect = QueryServiceHelper.query(dataEntityNumber, String.join(",", number, name),
                            new QFilter[]{qFilter, new QFilter(number, "in", numberList)})
                    .stream().collect(Collectors.toMap(
                            dy -> dy.getString(number),
                            dy -> dy.getString(name),
                            (v1, v2) -> v1)
            );
            // The callbacks run only when this preset produced at least one name.
            if (!collect.isEmpty()) {
                numberNameMap.putAll(collect);
                setFieldNameFunc.forEach(Runnable::run);
            }
        });
    }

    /**
     * 查询参照显示名称
     * @param epdmDataModelPreset
     * @param fieldNumber
     * @return
     */
    public static String qryRefShowName(EPDMDataModelPreset epdmDataModelPreset, String fieldNumber) {
        // Resolves one number to its display text. An empty number gives "", a null preset gives
        // the number unchanged, and an unresolved number also falls back to itself. For example,
        // "1001" with no matching row returns "1001".
        if (StringUtils.isEmpty(fieldNumber)) {
            return "";
        }
        if (null == epdmDataModelPreset) {
            return fieldNumber;
        }
        // Only one key is asked for, so the first entry of the result, if any, belongs to that
        // number.
        Map<String, String> map = qryRefShowNameMulti(epdmDataModelPreset, Lists.newArrayList(fieldNumber));
        Optional<Map.Entry<String, String>> p = map.entrySet().stream().findFirst();
        return p.isPresent() && null != p.get().getValue() ? p.get().getValue() : fieldNumber;
    }


    /**
     * 查询参照显示名称
     * @param epdmDataModelPreset
     * @param fieldNumber
     * @return
     */
    public static Map<String,String> qryRefShowNameMulti(EPDMDataModelPreset epdmDataModelPreset, Collection<String> fieldNumber) {
        // Same lookup with no extra filter for Entityobject references.
        return qryRefShowNameMulti(epdmDataModelPreset,fieldNumber,null);
    }

    /**
     * 查询参照显示名称
     * @param epdmDataModelPreset
     * @param fieldNumber
     * @param qFilterExtend
     * @return
     */
    public static Map<String,String> qryRefShowNameMulti(EPDMDataModelPreset epdmDataModelPreset,
                                                        Collection<String> fieldNumber,
                                                        Consumer<QFilter> qFilterExtend) {
        // Maps each requested number to its display text, built from the preset's showFields JSON
        // array joined with refSymbol. It returns an empty map for no numbers, a null preset, a
        // blank refType, an unknown refType, or an empty show-field list on any type except Enum.
        // Enum needs no show fields because beforeQryRefByEnum supplies the name property.
        if (CollectionUtils.isEmpty(fieldNumber) || null == epdmDataModelPreset || StringUtils.isEmpty(epdmDataModelPreset.getRefType())) {
            return Collections.emptyMap();
        }
        String refType = epdmDataModelPreset.getRefType();
        String ref = epdmDataModelPreset.getRef();
        List<String> showFieldList = JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class);
        if ((showFieldList == null || showFieldList.isEmpty()) && !DataModelRefTypeEnum.Enum.name().equals(refType)) {
            return Collections.emptyMap();
        }
        showFieldList = null!=showFieldList?showFieldList:new ArrayList<>(0);
        QFilter qFilter = new QFilter("1", "=", 1);
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            // qFilterExtend is applied only to Entityobject references; the other branches ignore
            // it.
            if(qFilterExtend!=null){
                qFilterExtend.accept(qFilter);
            }
            return qryRefShowNameByEntity(ref, epdmDataModelPreset, fieldNumber, showFieldList, qFilter);
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            qFilter.and("group", "=", LongUtil.toLong(ref));
            return qryRefShowNameByEntity("bos_assistantdata_detail", epdmDataModelPreset, fieldNumber, showFieldList, qFilter);
        } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
            // beforeQryRefByEnum replaces the show fields with the enum entity's name property,
            // adds the ref condition to qFilter and overwrites the preset's refField.
            showFieldList = beforeQryRefByEnum(epdmDataModelPreset, qFilter);
            return qryRefShowNameByEntity("epdm_datamodelenumf7", epdmDataModelPreset, fieldNumber, showFieldList, qFilter);
        } else if (DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
            return  qryRefShowNameByTable(epdmDataModelPreset,showFieldList,fieldNumber);
        }
        return Collections.emptyMap();
    }


    /**
     * 查询参照编码
     * @param epdmDataModelPreset
     * @param fieldNumberOrName 可以是编码 名称
     * @return
     */
    public static Set<String> qryRefNumberMulti(EPDMDataModelPreset epdmDataModelPreset, String fieldNumberOrName, boolean like) {
        // Reverse lookup: it finds the reference numbers whose number, or name column, equals
        // fieldNumberOrName or, when like is true, contains it. The guards and refType dispatch
        // match qryRefShowNameMulti, except that there is no filter hook.
        if (StringUtils.isEmpty(fieldNumberOrName) || null == epdmDataModelPreset || StringUtils.isEmpty(epdmDataModelPreset.getRefType())) {
            return Collections.emptySet();
        }
        String refType = epdmDataModelPreset.getRefType();
        String ref = epdmDataModelPreset.getRef();
        List<String> showFieldList = JSONArray.parseArray(epdmDataModelPreset.getShowFields(), String.class);
        if ((showFieldList == null || showFieldList.isEmpty()) && !DataModelRefTypeEnum.Enum.name().equals(refType)) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("1", "=", 1);
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            return qryRefNumberByEntity(ref, epdmDataModelPreset, fieldNumberOrName, showFieldList, qFilter, like);
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            qFilter.and("group", "=", LongUtil.toLong(ref));
            return qryRefNumberByEntity("bos_assistantdata_detail", epdmDataModelPreset, fieldNumberOrName, showFieldList, qFilter, like);
        } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
            showFieldList = beforeQryRefByEnum(epdmDataModelPreset, qFilter);
            return qryRefNumberByEntity("epdm_datamodelenumf7", epdmDataModelPreset, fieldNumberOrName, showFieldList, qFilter, like);
        } else if (DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
            return qryRefNumberByTable(epdmDataModelPreset, showFieldList, fieldNumberOrName, like);
        }
        return Collections.emptySet();
    }


    /**
     * Prepares an Enum lookup with side effects that callers depend on. It sets the preset's
     * refField to the enum entity's bill-no property, adds "ref = ref id" to the passed qFilter,
     * and returns a one-element list holding the name property. The same qFilter must then be
     * passed to the query. The change to refField stays on the preset object for any later use.
     */
    public static List<String> beforeQryRefByEnum(EPDMDataModelPreset epdmDataModelPreset, QFilter qFilter) {
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("epdm_datamodelenumf7");
        List<String> showFieldList = Lists.newArrayList(dataEntityType.getNameProperty());
        epdmDataModelPreset.setRefField(dataEntityType.getBillNo());
        qFilter.and("ref", "=", LongUtil.toLong(epdmDataModelPreset.getRef()));
        return showFieldList;
    }


    /**
     * Splits the data model's number at the first "@": the part before it is the table and the
     * rest is the DB route key. For example, "t_sales@r1" gives table "t_sales" and route "r1",
     * while "t_sales" alone gives the default route from EPDMConstant.
     */
    public static Pair<String, DBRoute> getTableByDatamodel(DynamicObject tableObject){
        String table;
        DBRoute dbRoute;
        String modelNumber = tableObject.getString("number");
        int index = modelNumber.indexOf("@");
        if (index >= 0) {
            table =modelNumber.substring(0,index);
            dbRoute = new DBRoute(modelNumber.substring(index + 1));
        } else {
            table = modelNumber;
            dbRoute = EPDMConstant.getDBRoute();
        }
        return Pair.onePair(table,dbRoute);
    }


    /**
     * Resolves numbers through SQL on the data model's table. The model is found from its preset
     * rows, the show fields plus refField are selected, and each row's show values are joined with
     * refSymbol under its refField value. It returns an empty map when the model has no preset
     * rows or no numbers are given, and any exception while querying also gives an empty map.
     */
    private static Map<String, String> qryRefShowNameByTable(EPDMDataModelPreset epdmDataModelPreset,
                                                             List<String> showFieldList,
                                                             Collection<String> fieldNumber) {
        // Long.valueOf runs outside the try, so a non-numeric ref throws to the caller instead of
        // returning an empty map.
        Long datamodelId = Long.valueOf(epdmDataModelPreset.getRef());
        DynamicObject tableObject = getTableDescAndFieldMap(datamodelId, new HashMap<>(16));
        if(tableObject==null || CollectionUtils.isEmpty(fieldNumber)){
            return Collections.emptyMap();
        }
        Pair<String, DBRoute> tableInfo = getTableByDatamodel(tableObject);
        String table =tableInfo.p1;
        DBRoute dbRoute =tableInfo.p2;
        String whereField = epdmDataModelPreset.getRefField();
        // refField is added to the select list only when it is not already a show field, so each
        // row's key column is always read without selecting a column twice.
        List seletFields = new ArrayList<>(showFieldList);
        if (!seletFields.contains(whereField)) {
            seletFields.add(whereField);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(String.join(",", seletFields)).append(" from ").append(table).append(" where ").append(whereField);
        // A single number uses "= ?"; more than one uses an in clause sized to the collection. The
        // parameters are the numbers in the collection's iteration order.
        if (fieldNumber.size() > 1) {
            sql.append(" in (").append(D.joinAsk(fieldNumber.size())).append(")");
        } else {
            sql.append(" = ").append("?");
        }
        try (DataSet dataSet = EPDMDBService
                .get(datamodelId)
                .queryDataSet(DataModelPresetHelper.class.getSimpleName(), dbRoute, sql.toString(), fieldNumber.toArray())) {
            Map<String, String> map = new HashMap<>(fieldNumber.size());
            while (dataSet.hasNext()) {
                // The delimiter is the preset's refSymbol. For example, show fields
                // ["code","name"] with symbol " " on a row holding A01 and Cash give "A01 Cash".
                StringJoiner showName = new StringJoiner(epdmDataModelPreset.getRefSymbol());
                Row row = dataSet.next();
                for (String showField : showFieldList) {
                    showName.add(row.getString(showField));
                }
                // Rows with the same key value overwrite earlier ones, so the last row read wins.
                map.put(row.getString(whereField), showName.toString());
            }
            return map;
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Finds refField values in the data model's table where refField matches the input or, when a
     * separate name column exists, that column matches it. With like, the value becomes "%input%",
     * so "cash" matches "petty cash". Any exception while querying yields an empty set.
     */
    public static Set<String> qryRefNumberByTable(EPDMDataModelPreset epdmDataModelPreset,
                                                  List<String> showFieldList,
                                                  String fieldNumberOrName
            ,boolean like) {
        Long datamodelId = Long.valueOf(epdmDataModelPreset.getRef());
        DynamicObject tableObject = getTableDescAndFieldMap(datamodelId, new HashMap<>(16));
        if(tableObject==null || StringUtils.isEmpty(fieldNumberOrName)){
            return Collections.emptySet();
        }
        Pair<String, DBRoute> tableInfo = getTableByDatamodel(tableObject);
        String table =tableInfo.p1;
        DBRoute dbRoute =tableInfo.p2;
        String whereField = epdmDataModelPreset.getRefField();
        List<String> seletFields = new ArrayList<>(showFieldList);
        // refField is removed so that nameField is a different column. When refField is the only
        // show field, the SQL has a single condition and one parameter.
        seletFields.remove(whereField);
        String nameField = CollectionUtils.isNotEmpty(seletFields)?seletFields.get(0):null;
        String cp = like ? "like" : "=";
        String value = like ? "%"+fieldNumberOrName+"%" : fieldNumberOrName;
        List<String> params = Lists.newArrayListWithCapacity(2);
        params.add(value);
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(whereField).append(" from ").append(table).append(" where ").append(whereField).append(" ").append(cp).append(" ").append("?");
        if (StringUtils.isNotEmpty(nameField)) {
            sql.append(" or ").append(nameField).append(" ").append(cp).append(" ").append("?");
            // Each condition has its own placeholder, so the same value is bound once per
            // condition.
            params.add(value);
        }
        try (DataSet dataSet = EPDMDBService
                .get(datamodelId)
                .queryDataSet(DataModelPresetHelper.class.getSimpleName(), dbRoute, sql.toString(), params.toArray())) {
            Set<String> set = new HashSet<>(16);
            while (dataSet.hasNext()){
                set.add(dataSet.next().getString(whereField));
            }
            return set;
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    /**
     * Loads every preset row of the data model and fills the caller's fieldMap with field to
     * content, where a repeated field keeps the later content. It returns the data-model reference
     * object taken from the first row, or null when the model has no preset rows.
     */
    public static DynamicObject getTableDescAndFieldMap(Long datamodelId,
                                                        Map<String,String> fieldMap){

        String selectFields = String.join(",",
                "field",
                "content",
                "mainmodel",
                "datamodel");
        QFilter filter = new QFilter("datamodel", "=", datamodelId);
        DynamicObject[] fieldObjects = BusinessDataServiceHelper.load("epdm_dm_preset",
                selectFields,
                new QFilter[]{filter});

        if(fieldObjects==null || fieldObjects.length==0){
            return null;
        }
        for (DynamicObject object : fieldObjects) {
            fieldMap.put(object.getString("field"),
                    object.getString("content"));
        }
        // Every loaded row was filtered by the same datamodel id, so the first row's reference
        // stands for the whole model.
        return (DynamicObject)fieldObjects[0].get("datamodel");
    }

    /**
     * Maps numbers to display text for base-data entities. The query combines the caller's qFilter
     * with "refField in numbers", and the selected show fields are joined with refSymbol. It
     * returns an empty map when no numbers are given, when no rows match, or when any exception is
     * thrown inside the try.
     */
    public static Map<String, String> qryRefShowNameByEntity(String dataEntityNumber,
                                                             EPDMDataModelPreset epdmDataModelPreset,
                                                             Collection<String> fieldNumber,
                                                             List<String> showFieldList,
                                                             QFilter qFilter) {
        if (CollectionUtils.isEmpty(fieldNumber)) {
            return Collections.emptyMap();
        }
        try {
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            String number = dataEntityType.getNumberProperty();
            // When the only show field is the entity's number property, the display text equals
            // the number, so each number is mapped to itself without a query. A duplicate number
            // in the input makes toMap throw, and the catch then returns an empty map.
            if (showFieldList.size() == 1 && showFieldList.get(0).equals(number)) {
                return fieldNumber.stream().collect(Collectors.toMap(e -> e, e -> e));
            }
            String mappingField = epdmDataModelPreset.getRefField();
            List seletFields = new ArrayList<>(showFieldList);
            // The mapping field is selected even when it is not displayed, because it becomes the
            // map key.
            if (!seletFields.contains(mappingField)) {
                seletFields.add(mappingField);
            }
            QFilter mappingFilter = new QFilter(mappingField, "in", fieldNumber);
            DynamicObjectCollection objects = QueryServiceHelper.query(dataEntityNumber, String.join(",", seletFields), new QFilter[]{qFilter, mappingFilter});
            if (CollectionUtils.isEmpty(objects)) {
                return Collections.emptyMap();
            }
            Map<String, String> map = new HashMap<>(fieldNumber.size());
            for (DynamicObject object : objects) {
                StringJoiner showName = new StringJoiner(epdmDataModelPreset.getRefSymbol());
                for (String showField : showFieldList) {
                    showName.add(object.getString(showField));
                }
                map.put(object.getString(mappingField), showName.toString());
            }
            return map;
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the refField values of rows whose refField, or name property, equals the input or,
     * with like, contains it. The caller's qFilter narrows the rows further, for example by
     * assistant-data group. Empty input returns an empty set, and so does any exception, which is
     * caught and ignored.
     */
    public static Set<String> qryRefNumberByEntity(String dataEntityNumber,
                                                   EPDMDataModelPreset epdmDataModelPreset,
                                                   String fieldNumberOrName,
                                                   List<String> showFieldList,
                                                   QFilter qFilter,
                                                   boolean like) {
        if (StringUtils.isNotEmpty(fieldNumberOrName)) {
            try {
                BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
                String nameField = dataEntityType.getNameProperty();
                String mappingField = epdmDataModelPreset.getRefField();
                String cp = like ? "like" : "=";
                String value = like ? "%"+fieldNumberOrName+"%" : fieldNumberOrName;
                QFilter mappingFilter = new QFilter(mappingField, cp, value);
                // The OR on the name property is added only when it differs from the mapping
                // field, so the same column is not tested twice.
                if(StringUtils.isNotEmpty(nameField) && !Objects.equals(nameField,mappingField)){
                    mappingFilter.or(nameField, cp, value);
                }
                DynamicObjectCollection objects = QueryServiceHelper.query(dataEntityNumber, String.join(",", mappingField), new QFilter[]{qFilter, mappingFilter});
                return objects.stream().map(e -> e.getString(mappingField)).collect(Collectors.toSet());
            } catch (Exception e) {
            }
        }
        return Collections.emptySet();
    }

    /**
     * 查询预置字段成员名称映射，并执行后续动作
     * @param presetEnum
     * @param numberDynMap 更新此映射内容
     * @param numberList 更新此列表内容
     * @param setFieldNameFunc 回调接口
     * @param targetField
     */
    public static void queryPresetFieldNumberDynThenDoAction(DataModelPresetEnum presetEnum,
                                                             Map<String, DynamicObject> numberDynMap,
                                                             Collection<String> numberList,
                                                             Collection<Runnable> setFieldNameFunc,
                                                             String targetField) {
        // Works like the number-to-name variant but puts whole rows into numberDynMap, keyed by
        // the entity's number property. There is no Datamodel branch, so presets referencing a
        // data model fall through to the skip. The callbacks run once per preset that returned at
        // least one row.
        Multimap<String, EPDMDataModelPreset> preset = queryPresetByFilter(qFilter -> qFilter.and("field", "=", targetField)
                .and("datamodel.number", "=", presetEnum.getNumber()));
        preset.forEach((k, v) -> {
            String ref = v.getRef();
            String refType = v.getRefType();
            String dataEntityNumber = ref;
            QFilter qFilter = new QFilter("1", "=", 1);
            if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                dataEntityNumber = "bos_assistantdata_detail";
                qFilter.and("group", "=", LongUtil.toLong(ref));
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                dataEntityNumber = "epdm_datamodelenumf7";
                qFilter.and("ref", "=", LongUtil.toLong(ref));
            } else if (!DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                return;
            }
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(dataEntityNumber);
            // The query selects every property of the entity whose alias is non-empty, rather than
            // a fixed column list.
            List<String> allProp = dataEntityType.getProperties().stream().filter(e -> StringUtils.isNotEmpty(e.getAlias())).map(IDataEntityProperty::getName).collect(Collectors.toList());
            String number = dataEntityType.getNumberProperty();
            Map<String, DynamicObject> collect = QueryServiceHelper.query(dataEntityNumber, String.join(",", allProp),
                            new QFilter[]{qFilter, new QFilter(number, "in", numberList)})
                    .stream().collect(Collectors.toMap(
                            dy -> dy.getString(number),
                            dy -> dy,
                            (v1, v2) -> v1)
                    );
            if (!collect.isEmpty()) {
                numberDynMap.putAll(collect);
                setFieldNameFunc.forEach(Runnable::run);
            }
        });
    }


    /**
     * 查询维度配置的Id
     * @param selectedDims
     * @return
     */
    public static Map<String, Object> queryDimConfigIdMap(String[] selectedDims,DataModelPresetEnum dataModelPresetEnum) {
        // Maps each selected dimension property name to the id of its Line preset in the given
        // model. Each dimension is looked up among the "voucherrows" entry properties of
        // "epdm_voucherbase", whatever the enum. A name that is not a property there makes get
        // return null and throws. Dimensions with an empty alias are dropped, and the preset's
        // field must equal the alias exactly.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epdm_voucherbase");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        EntryProp property = (EntryProp) properties.get("voucherrows");
        DynamicObjectType itemPropertyType = property.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection typeProperties = itemPropertyType.getProperties();

        // The key is the alias and the value is the dimension name. If two dimensions share an
        // alias, the first one is kept.
        Map<String, String> fieldAliasMap = Arrays.stream(selectedDims).filter(dim -> !"".equals(typeProperties.get(dim).getAlias()))
                .collect(Collectors.toMap(dim -> typeProperties.get(dim).getAlias(), dim -> dim, (v1, v2) -> v1));

        QFBuilder qfBuilder = new QFBuilder("field", "in", fieldAliasMap.keySet())
                .and("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("datamodel.number", "=", dataModelPresetEnum.getNumber());

        String selectFields = String.join(",", "field", "id");

        // Each preset row is keyed back to its dimension name through the alias map; when rows
        // repeat a field, the first id is kept.
        return QueryServiceHelper.query("epdm_dm_preset", selectFields, qfBuilder.toArray()).stream()
                .collect(Collectors.toMap(dy -> fieldAliasMap.get(dy.getString("field")), dy -> dy.get("id"), (v1, v2) -> v1));
    }

    /**
     * 辅助项设置
     *
     * @param presetEnum
     * @return
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByEnum(DataModelPresetEnum presetEnum) {
        // Only user-added presets (ispreset false) of the given model are returned.
        return queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", presetEnum.getNumber()).and("ispreset", "=", false));
    }

    /**
     * Central preset query. The caller's operator receives the base catalog-prefix filter and must
     * return the filter to use, normally by chaining and() on it. Rows are sorted by dseq and
     * grouped by their type column, so each type's collection keeps dseq order. The result is a
     * new mutable multimap for each call.
     */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(UnaryOperator<QFilter> qFilterFunc) {
        ArrayListMultimap<String, EPDMDataModelPreset> multimap = ArrayListMultimap.create();
        QFilter qFilter = qFilterFunc.apply(new QFilter("datamodel.catalog.long_number", "like",
                "INDUSTRY/EPM_759F7B55%"));
        String selectFields = new StringJoiner(",").add("type").add("field").add("content").add("ref").add("datatype")
                .add("reftype").add("reffield").add("ispreset").add("showfields").add("refsymbol").add("refext").toString();
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_dm_preset", selectFields, new QFilter[]{qFilter},
                        "dseq");
        for (DynamicObject dynamicObject : query) {
            String type = dynamicObject.getString("type");
            // multimap.get returns a live view, so adding to it inserts the preset under that type
            // key.
            Collection<EPDMDataModelPreset> typeCollection = multimap.get(type);
            EPDMDataModelPreset modelPreset = new EPDMDataModelPreset();
            modelPreset.setField(dynamicObject.getString("field"));
            modelPreset.setContent(dynamicObject.getString("content"));
            modelPreset.setRefType(dynamicObject.getString("reftype"));
            modelPreset.setRefField(dynamicObject.getString("reffield"));
            modelPreset.setRef(dynamicObject.getString("ref"));
            modelPreset.setDatatype(dynamicObject.getString("datatype"));
            modelPreset.setPreSet(dynamicObject.getBoolean("ispreset"));
            modelPreset.setShowFields(dynamicObject.getString("showfields"));
            modelPreset.setRefSymbol(dynamicObject.getString("refsymbol"));
            String refext = dynamicObject.getString("refext");
            // refext is parsed from JSON into a Map only when it is non-empty; otherwise the
            // preset keeps whatever default it has.
            if(StringUtils.isNotEmpty(refext)){
                modelPreset.setRefExt(JSONUtils.parse(refext,Map.class));
            }
            typeCollection.add(modelPreset);
        }
        return multimap;
    }

    /**
     * 得到分录维度
     *
     * @return {@link Collection}<{@link EPDMDataModelPreset}>
     */
    public static Collection<EPDMDataModelPreset> getDataModelPresetsLineDim() {
        // Returns the voucher model's user Line presets whose field starts with "fdim", ignoring
        // case. For example, "FDIM3" is kept, while "fbudget" or a null field is removed. removeIf
        // acts on the live view of a multimap made for this call only, so no shared data is
        // changed.
        Multimap<String, EPDMDataModelPreset> presetByEnum = DataModelPresetHelper.queryPresetByEnum(DataModelPresetEnum.T_EPM_VOUCHER);
        Collection<EPDMDataModelPreset> dataModelPresets = presetByEnum.get(DataModelPresetFieldTypeEnum.Line.name());
        // 凭证只考虑fdim 而非预算维度
        String prefix = "fdim";
        dataModelPresets.removeIf(data -> data.getField() == null || !data.getField().toUpperCase(Locale.ROOT).startsWith(prefix.toUpperCase(Locale.ROOT)));
        return dataModelPresets;
    }

    /**
     * 获取模型配置项
     * @param presetEnum
     * @return
     */
    public static Collection<EPDMDataModelPreset> getDataModelRefPresetByEnum(DataModelPresetEnum presetEnum){
        // Returns presets of every type for the model whose reftype is not a single space, with
        // each type's presets in dseq order.
        Multimap<String, EPDMDataModelPreset> refMultimap = queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", presetEnum.getNumber())
                .and("reftype", "!=", " "));
        return refMultimap.values();
    }

    /**
     * 根据字段查询预设值配置
     * @param presetEnum
     * @param property
     * @return
     */
    public static EPDMDataModelPreset getDataModelRefPresetByEnum(DataModelPresetEnum presetEnum, IDataEntityProperty property){
        // Returns the first reference preset whose field equals the property's alias exactly, with
        // case counting. It returns null for a null property, an empty alias or no match. The
        // preset query runs before the property is checked.
        Collection<EPDMDataModelPreset> presets = getDataModelRefPresetByEnum( presetEnum);
        if(null==property || StringUtils.isEmpty(property.getAlias()) || CollectionUtils.isEmpty(presets)){
            return null;
        }
        return presets.stream().filter(
                e -> Objects.equals(property.getAlias(), e.getField())
        ).findFirst().orElseGet(() -> null);
    }

    /**
     * Keys the Line presets by the property name found through each upper-cased field in
     * aliasToProperty. A field with no property falls back to a placeholder whose name is "". All
     * unmatched presets therefore share the key "" and only the first survives, as duplicate keys
     * keep the first preset.
     */
    public static Map<String, EPDMDataModelPreset> getDimToConfig(Multimap<String, EPDMDataModelPreset> presets, Map<String, IDataEntityProperty> aliasToProperty) {
        Collection<EPDMDataModelPreset> dataModelPresets = presets.get(DataModelPresetFieldTypeEnum.Line.name());
        // aliasToProperty 所有都是大写
        FieldProp fieldProp = new FieldProp();
        fieldProp.setName("");
        return dataModelPresets.stream().collect(Collectors.toMap(preset -> aliasToProperty.getOrDefault(preset.getField().toUpperCase(Locale.ROOT), fieldProp).getName(),
                preset -> preset, (v1, v2) -> v1));
    }

    /**
     * 用户配自定义列过滤
     * @param dataModelPresetEnum
     * @param consumer
     */
    public static void userSettingToFilterColumn(DataModelPresetEnum dataModelPresetEnum, Consumer<FilterColumn> consumer) {
        // For each user preset whose upper-cased field has a property on the model's form, it
        // builds a scheme filter column captioned with the preset content and hands it to the
        // consumer. Presets of every type are included, and a field with no property is skipped.
        Multimap<String, EPDMDataModelPreset> multimap = queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", dataModelPresetEnum.getNumber())
                .and("ispreset", "=", false));
        Map<String, String> map = MetadataUtil.getAliasToPropertyName(dataModelPresetEnum.getFormId());
        multimap.forEach((k, preset) -> {
            String field = preset.getField();
            String dim = map.get(field.toUpperCase(Locale.ROOT));
            if (dim == null) {
                return;
            }
            String content = preset.getContent();
            FilterColumn col = new SchemeFilterColumn(dim);
            col.setCaption(new LocaleString(content));
            consumer.accept(col);
        });
    }

    /**
     * 按保存类型指定的内容 过滤器
     * @param dataModelPresetEnum
     * @param fieldName
     * @param defaultType
     * @return
     */
    public static String getColumnEntityType(DataModelPresetEnum dataModelPresetEnum, String fieldName, String defaultType) {
        // Chooses which entity a column's filter should query. Entityobject gives its ref, Enum
        // and Assistantdata give their fixed entities, and any other case, including no matching
        // preset, gives defaultType. When several presets match, the first one the multimap yields
        // is used.
        Multimap<String, EPDMDataModelPreset> presetMap = queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", dataModelPresetEnum.getNumber())
                .and("field", "=", fieldName));
        Collection<EPDMDataModelPreset> presets = presetMap.values();
        if (presets.isEmpty()) {
            return defaultType;
        }
        EPDMDataModelPreset epdmDataModelPreset = presets.stream().findFirst().get();
        String refType = epdmDataModelPreset.getRefType();
        String ref = epdmDataModelPreset.getRef();
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            return ref;
        } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
            return "epdm_datamodelenumf7";
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            return "bos_assistantdata_detail";
        } else {
            return defaultType;
        }
    }

    /**
     * 添加用户配置列
     * @param listColumns
     * @param presetEnum
     * @param index
     * @param consumer
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns, DataModelPresetEnum presetEnum, int index, Consumer<Multimap<String, EPDMDataModelPreset>> consumer) {
        // The consumer sees the user presets before any column is added. Title presets and then IT
        // presets are inserted one after another from the given index. For example, index 3 with
        // two Title presets and one IT preset fills positions 3, 4 and 5. Line presets are then
        // appended at the end in dseq order.
        Multimap<String, EPDMDataModelPreset> userSettingFields = queryPresetByEnum(presetEnum);
        if (null != consumer) {
            consumer.accept(userSettingFields);
        }
        Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
        Collection<EPDMDataModelPreset> itField = userSettingFields.get(DataModelPresetFieldTypeEnum.IT.name());
        Collection<EPDMDataModelPreset> lineField = userSettingFields.get(DataModelPresetFieldTypeEnum.Line.name());
        Map<String, String> map = MetadataUtil.getAliasToPropertyName(presetEnum.getFormId());
        ObjIntConsumer<EPDMDataModelPreset> addListColumn = ListColumnEditUtil.addListColumnFunc(map, listColumns);
        for (EPDMDataModelPreset setting : titleField) {
            addListColumn.accept(setting, index);
            index++;
        }
        for (EPDMDataModelPreset setting : itField) {
            addListColumn.accept(setting, index);
            index++;
        }
        for (EPDMDataModelPreset setting : lineField) {
            // The size is read for every preset, so each Line column goes after the one added just
            // before it.
            addListColumn.accept(setting, listColumns.size());
        }

    }

    /**
     * 添加用户自定义列
     * 自定义列追加到末尾，表头列和表体列分别插入到各自已有的最后一列之后。
     * @param listColumns
     * @param presetEnum
     * @param consumer
     */
    public static void addUserPresetToCol(List<IListColumn> listColumns, DataModelPresetEnum presetEnum, Consumer<Multimap<String, EPDMDataModelPreset>> consumer) {
        // This overload reads presets by data-model id with no ispreset condition, so built-in and
        // user presets both count. Presets already shown are skipped, using upper-cased aliases of
        // the existing columns. IT presets are appended at the end, and Title and Line presets are
        // inserted right after the last existing column of their own group.
        Multimap<String, EPDMDataModelPreset> userSettingFields = queryPresetByFilter(qFilter -> qFilter.and("datamodel", "=", presetEnum.getId()));
        if (null != consumer) {
            consumer.accept(userSettingFields);
        }
        Collection<EPDMDataModelPreset> titleField = userSettingFields.get(DataModelPresetFieldTypeEnum.Title.name());
        Collection<EPDMDataModelPreset> itField = userSettingFields.get(DataModelPresetFieldTypeEnum.IT.name());
        Collection<EPDMDataModelPreset> lineField = userSettingFields.get(DataModelPresetFieldTypeEnum.Line.name());
        Set<String> titleSet = titleField.stream().map(EPDMDataModelPreset::getField).map(String::toUpperCase).collect(Collectors.toSet());
        Set<String> lineSet = lineField.stream().map(EPDMDataModelPreset::getField).map(String::toUpperCase).collect(Collectors.toSet());
        // 获取显示列
        Map<String, String> propertyToAlias = MetadataUtil.getPropertyToAlias(presetEnum.getFormId());
        Map<String,String> aliasFieldMap = new HashMap<>(16);
        propertyToAlias.forEach((k,v) -> {
            // Reverses the property-to-alias map with upper-cased alias keys for the column
            // factory; if two properties share an alias ignoring case, the later one wins.
            aliasFieldMap.put(v.toUpperCase(Locale.ROOT), k);
        });
        // Every list column must be a ListColumn, or the cast throws. Columns whose field key has
        // no alias keep their place as "", and the rest are upper-cased to compare with titleSet and lineSet.
        List<String> colList = listColumns.stream().map(ListColumn.class::cast).map(ListColumn::getFieldKey)
                .map(k -> propertyToAlias.getOrDefault(k, ""))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        // 待求 表头最后一列下标和分录的最后一列下标
        int startTitle = 0;
        // A group with no existing column keeps 0, so its new columns start at position 1.
        int startLine = 0;
        // Each index is overwritten while scanning, so the values end up as the last matching
        // positions.
        for (int i = 0; i < colList.size(); i++) {
            String colField = colList.get(i);
            if (titleSet.contains(colField)) {
                startTitle = i;
            }
            if (lineSet.contains(colField)) {
                startLine = i;
            }
        }
        ObjIntConsumer<EPDMDataModelPreset> addListColumn = ListColumnEditUtil.addListColumnFunc(aliasFieldMap, listColumns);
        // IT columns go after everything already present, so the Title and Line positions found
        // above stay valid.
        for (EPDMDataModelPreset setting : itField) {
            if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))) {
                continue;
            }
            addListColumn.accept(setting, listColumns.size());
        }
        // 先插入靠后的一类，避免影响另一类的插入下标
        if (startTitle > startLine) {
            for (EPDMDataModelPreset setting : titleField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                // The position is raised before each insert, so new columns follow the group's
                // last column in order.
                startTitle++;
                addListColumn.accept(setting, startTitle);

            }
            for (EPDMDataModelPreset setting : lineField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                startLine++;
                addListColumn.accept(setting, startLine);
            }
        } else{
            for (EPDMDataModelPreset setting : lineField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                startLine++;
                addListColumn.accept(setting, startLine);
            }
            for (EPDMDataModelPreset setting : titleField) {
                if (colList.contains(setting.getField().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                startTitle++;
                addListColumn.accept(setting, startTitle);

            }
        }
    }


    /**
     * Throws on every call, including reflective ones, so the class can only be used through its
     * static methods.
     */
    private DataModelPresetHelper() {
        String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。", "DataModelPresetHelper_1", "epm-epml-business"), getClass().getName());
        throw new IllegalStateException(msg);
    }

    /**
     * 转化为数据模型主档id
     * @param dmMainIds
     * @return
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dmMainIds) {
        // Delegates the id conversion to DataModelHelper.
        return  DataModelHelper.getDataModelResMainIdMap(dmMainIds);
    }

    /**
     * 数据模型主档id
     * @param resMainIds
     * @return
     */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> resMainIds) {
        return DataModelHelper.getDataModelMainIdMap(resMainIds);
    }

    /**
     * Convenience for one id: it returns the mapped main id, or null when there is no mapping or
     * the map is null.
     */
    public static Long getDataModelMainId(Long resMainId) {
        Map<Long, Long> dataModelMainIdMap = getDataModelMainIdMap(Collections.singletonList(resMainId));
        return dataModelMainIdMap!=null?dataModelMainIdMap.get(resMainId):null;
    }

    /**
     * Reports, for every given resource main id, whether its data model's table exists. A missing
     * mapping, a missing model row or a null flag all give false. For example, ids {1, 2}, where
     * only 1 maps to model 10 with tableexists true, give {1=true, 2=false}. Passing idMap skips
     * the mapping query.
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(Collection<Long> resMainIds, Map<Long, Long> idMap) {
        if (null == idMap) {
            idMap = getDataModelMainIdMap(resMainIds);
        }
        Map<Long, Boolean> tableexistsMap = getDataModelTableExistMap(idMap.values());
        Map<Long, Boolean> mainTableexistsMap = new HashMap<>(16);
        for (Long resMainId : resMainIds) {
            Long dmMainId = idMap.get(resMainId);
            Boolean exist = null != dmMainId ? tableexistsMap.get(dmMainId) : null;
            mainTableexistsMap.put(resMainId, null != exist ? exist : false);
        }
        return mainTableexistsMap;
    }

    /**
     * Reads id and tableexists from the data-model form for the given ids; a repeated id keeps the
     * first row.
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(Collection<Long> dmMainIds) {
        QFilter filter = new QFilter("id", "in", dmMainIds);
        return QueryServiceHelper
                .query(EpdmDatamodelEnum.getFormId(),
                        String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.tableexists.s()),
                        filter.toArray()).stream()
                .collect(Collectors.toMap(
                        e -> e.getLong(EpdmDatamodelEnum.id.s()),
                        e -> e.getBoolean(EpdmDatamodelEnum.tableexists.s()),
                        (k1, k2) -> k1));
    }

    /**
     * Maps each data-model id to a Pair of (number, name); a repeated id keeps the first row.
     */
    public static Map<Long, Pair<String, String>> getDataModelNumberMap(Collection<Long> dmMainIds) {
        QFilter filter = new QFilter("id", "in", dmMainIds);
        return QueryServiceHelper
                .query(EpdmDatamodelEnum.getFormId(),
                        String.join(",", EpdmDatamodelEnum.id.s(), EpdmDatamodelEnum.number.s(), EpdmDatamodelEnum.name.s()),
                        filter.toArray()).stream()
                .collect(Collectors.toMap(
                        e -> e.getLong(EpdmDatamodelEnum.id.s()),
                        e -> Pair.onePair(e.getString(EpdmDatamodelEnum.number.s()), e.getString(EpdmDatamodelEnum.name.s())),
                        (k1, k2) -> k1));
    }

    /**
     * Maps each key of idMap to the name (p2) of the model its value points to. A missing model
     * gives a null entry. It returns null, not an empty map, when idMap is empty or none of the
     * models are found.
     */
    public static Map<Long, String> getDataModelNameMap(Map<Long, Long> idMap) {
        if (MapUtils.isEmpty(idMap)) {
            return null;
        }
        Map<Long, Pair<String, String>> numberMap = getDataModelNumberMap(idMap.values());
        if (MapUtils.isEmpty(numberMap)) {
            return null;
        }
        Map<Long, String> resIdNameMap = new HashMap<>(idMap.size());
        for (Map.Entry<Long, Long> resMainId : idMap.entrySet()) {
            Pair<String, String> numbername = numberMap.get(resMainId.getValue());
            resIdNameMap.put(resMainId.getKey(),null!=numbername?numbername.p2:null);
        }
        return resIdNameMap;
    }


    /**
     * Returns every preset row of the main model with all preset fields, sorted by id.
     */
    public static DynamicObjectCollection queryPreset(Long dmMainId){
        QFilter filter = new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", dmMainId);
        //查询所有可能的字段
        return QueryServiceHelper
                .query(EpdmDmPresetEnum.getFormId(),
                        EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{filter},
                        EpdmDmPresetEnum.id.s());
    }

    /**
     * Same as queryPreset but filtered by the datamodel column instead of mainmodel.
     */
    public static DynamicObjectCollection queryPresetByDatamodel(Long resMainId){
        QFilter filter = new QFilter(EpdmDmPresetEnum.datamodel.s(), "=", resMainId);
        //查询所有可能的字段
        return QueryServiceHelper
                .query(EpdmDmPresetEnum.getFormId(),
                        EpdmDmPresetEnum.get().selectFields(),
                        new QFilter[]{filter},
                        EpdmDmPresetEnum.id.s());
    }

    /**
     * Opens the data query form only for Datamodel references. It passes the table, the DB route
     * key, the model id and the code and name columns, and returns true once the form is
     * requested. It returns false for a null preset, an unknown or other refType, or a model with
     * no preset rows.
     */
    public static boolean showRefValueDataModel(AbstractFormPlugin form,
                                                DynamicObject presetDyn,
                                                String callBack){
        if(null==presetDyn){
            return false;
        }
        String refType = presetDyn.getString("reftype");
        DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(refType);
        if(null== refTypeEnum){
            return false;
        }
        if(refTypeEnum!=DataModelRefTypeEnum.Datamodel){
            return false;
        }
        Map<String,String> fields = new HashMap<>(16);
        String code = presetDyn.getString("reffield");
        fields.put("code",code);
        List<String> showFieldList = JSONArray.parseArray(presetDyn.getString("showfields"), String.class);
        // The code column is removed so that "name" is a different column when possible. For
        // example, show fields ["fnumber","fname"] with code "fnumber" give name "fname"; if only
        // the code remains, name falls back to code.
        showFieldList.removeIf(f->f.equals(code));
        if(!showFieldList.isEmpty()){
            fields.put("name",showFieldList.get(0));
        } else {
            fields.put("name",code);
        }

        Map<String,Object> params = new HashMap<>(16);
        Long datamodelId = presetDyn.getLong("ref");
        DynamicObject tableObject = getTableDescAndFieldMap(datamodelId, new HashMap<>(16));
        if(null==tableObject){
            return false;
        }
        Pair<String, DBRoute> tableInfo = getTableByDatamodel(tableObject);
        String table =tableInfo.p1;
        DBRoute dbRoute = tableInfo.p2;
        params.put("table",table);
        params.put("fields",fields);
        params.put("dbRoute",dbRoute.getRouteKey());
        params.put("datamodelId",datamodelId);
        FormOpener.showForm(form,"epdm_dm_data_query","",params,callBack);
        return true;
    }

    /**
     * Reads ref and reftype from the preset row and delegates; a null row gives null.
     */
    public static ListShowParameter showRefValueF7(IFormView formView,
                                                   DynamicObject presetDyn,
                                                   Consumer<ListShowParameter> addFilter){
        if(null==presetDyn){
            return null;
        }
        String ref = presetDyn.getString("ref");
        String refType = presetDyn.getString("reftype");
        return showRefValueF7(formView, ref, refType, addFilter);
    }

    /**
     * Builds lookup list parameters by reference type. Entityobject uses ref as the form, and
     * Assistantdata and Enum use fixed forms restricted by ref as a Long. Datamodel and unknown
     * types return null, and in that case addFilter is never called. addFilter runs last, so it
     * can change the finished parameters.
     */
    public static ListShowParameter showRefValueF7(IFormView formView,
                                                   String ref,
                                                   String refType,
                                                   Consumer<ListShowParameter> addFilter){
        DataModelRefTypeEnum refTypeEnum = DataModelRefTypeEnum.getEnumByName(refType);
        if(null== refTypeEnum){
            return null;
        }
        ListShowParameter showParameter = null;
        switch (refTypeEnum){
            case Entityobject:
                showParameter = showRefValueF7(formView, ref);
                break;
            case Assistantdata:
                showParameter = showRefValueF7(formView, "bos_assistantdata_detail");
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("group", "=", LongUtil.toLong(ref)));
                break;
            case Enum:
                showParameter = showRefValueF7(formView, "epdm_datamodelenumf7");
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("ref", "=", LongUtil.toLong(ref)));
                break;
            default:
                break;
        }
        if(null!=showParameter && null!=addFilter){
            addFilter.accept(showParameter);
        }

        return showParameter;
    }


    /**
     * Applies the lookup defaults: it copies the calling view's status, shows approved and used
     * data, and sets use org 0 and no frequent list. It records the parent form's entity type id
     * as originFormId. The parent form's config is read from FormMetadataCache.
     */
    private static ListShowParameter showRefValueF7(IFormView formView,
                                                    String   formId){
        ListShowParameter para = createRefValueF7(formId);
        para.setStatus(formView.getFormShowParameter().getStatus());
        para.setShowApproved(true);
        para.setShowUsed(true);
        para.setUseOrgId(0L);
        para.setShowFrequent(false);
        para.setHasRight(true);
        String parentFormId = formView.getFormShowParameter().getFormId();

        parentFormId = FormMetadataCache.getFormConfig(parentFormId).getEntityTypeId();
        para.setCustomParam("originFormId", parentFormId);
        para.setCustomParam("originFieldKey", "");
        // This reads back the use-org id set above, so originUseOrg is 0.
        para.setCustomParam("originUseOrg", para.getUseOrgId());
        return para;
    }

    /**
     * Creates a modal, single-select lookup with a fixed 960 by 580 pixel size. The list form is
     * the F7 list form from the list config, or formId itself when the form has no list config.
     */
    private static ListShowParameter createRefValueF7(String formId){
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);
        FormConfig formConfig=FormMetadataCache.getListFormConfig(formId);
        para.setFormId(formConfig == null ? formId : formConfig.getF7ListFormId());
        para.setF7Style(0);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        return para;
    }


    /**
     * Returns, as strings, the ids of voucher-model presets whose field is in the list. A null
     * list throws at the isEmpty check.
     */
    public static List<String> getVoucherPresetIdList(List<String> fieldNameList){
        // 如果列表为空 则返回空
        if(fieldNameList.isEmpty()){
            // Returning early also avoids a query with an empty in condition.
            return Lists.newArrayList();
        }
        List<QFilter> userConfigFilter = new ArrayList<>(10);
        userConfigFilter.add(new QFilter("datamodel", "=",DataModelPresetEnum.T_EPM_VOUCHER.getId()));
        userConfigFilter.add(new QFilter("field", "in",fieldNameList));
        DynamicObjectCollection ids = QueryServiceHelper.query("epdm_dm_preset", "id", userConfigFilter.toArray(new QFilter[0]));
        return ids.stream().map(dy -> dy.getString("id")).collect(Collectors.toList());
    }

    public static boolean checkContentCode(String content) {
        if (StringUtils.isEmpty(content)) {
            return false;
        }
        String regex = "^[a-zA-Z0-9\u4e00-\u9fa5_-]+$";
        return content.matches(regex);
    }

}
