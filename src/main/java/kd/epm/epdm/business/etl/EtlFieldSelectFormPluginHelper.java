/*
 * Flattens a data model's nested field tree into a row list for a field selection form, and fills
 * entry rows from that list. getFieldsByDataModel loads the model's fields and parseJSONArray
 * turns the two name lists into sets. buildRow then walks the tree depth first, writing pid,
 * fullnumber, fulllabel and isLeaf into each field JSON object in place and appending it right
 * after its ancestors. fillData copies that list row by row into an entry collection. The two
 * showFieldSelectorForm overloads gather the names already used on the form and open the selector
 * form with them.
 */
package kd.epm.epdm.business.etl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.constant.EPDMETLTaskConstant;
import kd.epm.epdm.common.util.IDataModelUtils;

public class EtlFieldSelectFormPluginHelper {

    /**
     * Appends each kept field of dataModelFields, followed by its kept descendants, to list. A
     * child inherits the dotted path, so field "b" under parent "a" gets fullnumber "a.b", and
     * fulllabel is built the same way. A childless field is dropped when containList is non-null
     * and lacks its fullnumber, or when removeList contains it. A field whose fullnumber is a key
     * of presetFixMap is dropped with its whole subtree. A field with children is kept only if at
     * least one descendant is kept or it passes both filters itself.
     */
    public static void buildRow(List<Map<String,Object>> list,JSONArray dataModelFields, JSONObject parentField,Map<String,Object> presetFixMap,
                                Set<String> removeList, Set<String> containList){
        if(dataModelFields==null){
            return;
        }
        Long pid=null;
        String parentFullNumber=null;
        String parentFullLabel=null;
        // Top-level fields get a null pid and no path prefix.
        if(parentField!=null){
            pid=parentField.getLong("id");

            parentFullNumber=parentField.getString("fullnumber");
            parentFullLabel=parentField.getString("fulllabel");
        }

        for (Object dataModelField : dataModelFields) {
            JSONObject field = (JSONObject)dataModelField;
            field.getLong("id");
            String fullNumber = field.getString("field");
            if(parentFullNumber!=null){
                fullNumber = parentFullNumber+"."+fullNumber;
            }

            String fullLabel = field.getString("label");
            if(parentFullLabel!=null){
                fullLabel = parentFullLabel+"."+fullLabel;
            }
            JSONArray fields = field.getJSONArray("fields");
            // 含子字段的字段不参与包含/排除过滤
            if((fields==null || fields.isEmpty()) && containList!=null && !containList.contains(fullNumber) ){
                continue;
            }
            if((fields==null || fields.isEmpty()) && removeList!=null && removeList.contains(fullNumber) ){
                continue;
            }

            // These must be written before the recursive call, because the children read this
            // field's id, fullnumber and fulllabel as their parent values.
            field.put("pid",pid);
            field.put("fullnumber",fullNumber);
            field.put("fulllabel",fullLabel);

            // The preset check comes after the puts, so a skipped field's JSON object is still
            // tagged, but neither it nor its children enter the list.
            if(presetFixMap!=null&&presetFixMap.containsKey(fullNumber)){
                continue;
            }
            list.add(field);

            // size is the list length just after this field was added, so the field sits at index
            // size-1, and an unchanged size after recursion means no descendant was added.
            int size = list.size();
            if(fields!=null){
                buildRow(list, fields, field, presetFixMap, removeList,containList);
                int _size = list.size();
                // A parent left with no kept descendants is removed again if it fails the same
                // filters used for childless fields. Otherwise isLeaf records whether no
                // descendant was kept; for example, a parent with an empty fields array gets
                // isLeaf true.
                if(size==_size
                        &&((containList!=null && !containList.contains(fullNumber))
                        || (removeList!=null && removeList.contains(fullNumber)) ))
                    list.remove(size-1);
                else
                    field.put("isLeaf", size==_size);
            }else{
                field.put("isLeaf", true);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String,Object>> getFieldsByDataModel(Long dataModelId,List<String> selectedList,List<String> filterList){
        // The result is cached in ThreadCache under a key built from the data model id. The
        // supplier fetches that model's fields and its preset fixed-field mapping.
        return (List<Map<String,Object>>) ThreadCache.get("getFieldsByDataModel-"+dataModelId, () -> {
            JSONArray dataModelFields = DataModelServiceHelper.get().getDataModelFields(dataModelId);
            Map<String, Object> presetFixMap = EPDMETLTaskConstant.PRESET_DM_FIX_MAPPING.get(dataModelId);
            return parseJSONArray(dataModelFields, selectedList, filterList, presetFixMap);
        });

    }

    /**
     * A null list becomes a null set, which turns the matching filter off in buildRow.
     * selectedList goes in as buildRow's removeList, so selected names are excluded. filterList
     * goes in as containList, so when present it acts as an allow-list for childless fields.
     */
    public static List<Map<String,Object>> parseJSONArray(JSONArray dataModelFields,List<String> selectedList,List<String> filterList,Map<String,Object> presetFixMap){
        List<Map<String,Object>> list = new ArrayList<>(10);
        Set<String> selectedSet = selectedList==null?null:new HashSet<>(selectedList);
        Set<String> filterSet = filterList==null?null:new HashSet<>(filterList);
        buildRow(list, dataModelFields, null,presetFixMap ,selectedSet,filterSet);
        return list;
    }

    /**
     * Copies by position: row i takes the values of list element i. The list must therefore hold
     * at least as many elements as the collection has rows, or list.get throws.
     */
    public static void fillData(List<Map<String,Object>> list, DynamicObjectCollection entryEntity){
        for (int i = 0; i < entryEntity.size(); i++) {
            Map<String,Object>field = list.get(i);
            DynamicObject dynamicObject = entryEntity.get(i);
            dynamicObject.set("id", field.get("id"));
            dynamicObject.set("fullnumber", field.get("fullnumber"));
            dynamicObject.set("fulllabel", field.get("fulllabel"));

            dynamicObject.set("field", field.get("field"));
            dynamicObject.set("fulllabel", field.get("fulllabel"));
            dynamicObject.set("data_type", field.get("data_type"));
            dynamicObject.set("label", field.get("label"));
            dynamicObject.set("is_multiple", field.get("is_multiple"));
            dynamicObject.set("is_required", field.get("is_required"));
            dynamicObject.set("is_primary_key", field.get("is_primary_key"));
            dynamicObject.set("is_private", field.get("is_private"));
            // Rows built by buildRow carry isLeaf; for any other map, a row counts as a leaf when
            // it has no fields key.
            if(field.containsKey("isLeaf")){
                dynamicObject.set("is_leaf", field.get("isLeaf"));
            }else{
                dynamicObject.set("is_leaf", !field.containsKey("fields"));
            }
        }
    }

    /**
     * 显示字段选择器
     *
     * @param form 表单对象
     * @param model 模型对象
     * @param modelName 模型字段名
     * @param row 当前行号
     */
    public static void showFieldSelectorForm(AbstractFormPlugin form, IDataModel model, String modelName,
                                             String fieldKey, String entryName, String filterKey, String filterEntry, int row, List<String> blackList){
        // An id of 0 is treated as no data model chosen in modelName, so a tip is shown instead of
        // opening the selector.
        IFormView view = form.getView();
        long modelId = IDataModelUtils.getDynamicObjectId(modelName, model);
        if(modelId==0L){
            view.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EtlFieldSelectFormPluginHelper_1", "epm-epml-business", new Object[0]), 5000);
        }else{
            showFieldSelectorForm(form, model, modelId, fieldKey, entryName, filterKey, filterEntry, row, blackList);
        }
    }


    public static void showFieldSelectorForm(AbstractFormPlugin form, IDataModel model, long modelId,
                                             String fieldKey, String entryName, String filterKey, String filterEntry, int row, List<String> blackList){
        // customData carries the caller's row index as $row, and resourceId carries the data model
        // id for the opened form.
        Map<String,Object> param = new HashMap<>(16);
        Map<String,Object> customData = new HashMap<>(16);
        customData.put("$row",row);
        param.put("customData",customData);
        param.put("resourceId",modelId);


        // selectList is the blackList entries followed by the fieldKey value of every row in
        // entryName, so fields already chosen on this form are included. The key is left out when
        // the combined list is empty.
        List<String> selecedtList = new ArrayList<>(8);
        if(CollectionUtils.isNotEmpty(blackList)){
            selecedtList.addAll(blackList);
        }

        if(null!=fieldKey){
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
            if(null!=entryEntity){
                if(!entryEntity.isEmpty()){
                    List<String> selected = entryEntity.stream().map(e -> e.getString(fieldKey)).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(selected)){
                        selecedtList.addAll(selected);
                    }
                }
            }
        }

        if(CollectionUtils.isNotEmpty(selecedtList)){
            param.put("selectList",selecedtList);
        }
        // filterList is sent only when filterKey is set and filterEntry has rows, with values
        // taken in row order.
        if(null!=filterKey){
            DynamicObjectCollection entryEntity2 = model.getEntryEntity(filterEntry);
            if(null!=entryEntity2){
                if(!entryEntity2.isEmpty()){
                    List<String> filterList = entryEntity2.stream().map(e -> e.getString(filterKey)).collect(Collectors.toList());
                    param.put("filterList",filterList);
                }
            }
        }

        // Opens the epdm_etl_field_select form with these parameters, passing entryName as the
        // last argument.
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, entryName);
    }
}
