/*
 * Adds details of a referenced base data entity to a property schema: the model name and the
 * schemas of its primary key, number and name fields. setSchema looks up the entity metadata,
 * builds the key map with getBasePropKeys and fills fields through setSchemaFields. It then marks
 * the number field. Implementers call the two-argument setSchema from their own setSchema hook.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.epm.epdm.business.datamodel.util.PropSetterFactory;
import kd.epm.epdm.business.di.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public interface IBaseDataSetter {
    /**
     * 设置基础资料相关信息
     * @param map 目标map集
     * @param baseDataField 基础资料属性
     */
    default void setSchema(Map<String, Object> map, IBasedataField baseDataField) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataField.getBaseEntityId());
        // Any other entity type, and a null lookup, leaves the map untouched, so data_model stays
        // as set earlier.
        if(dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            // For example, entity name bd_unit with display value Unit gives bd_unit(Unit).
            map.put("data_model", basedataEntityType.getName() +
                    "(" + basedataEntityType.getDisplayName().getLocaleValue() + ")");
            LinkedHashMap<String, String> fieldKeys = getBasePropKeys(basedataEntityType);
            setSchemaFields(map, basedataEntityType, fieldKeys);

            //特殊规则，编码字段is_number属性为true
            List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("fields");
            if(fields != null) {
            	String numberKey = fieldKeys.get("number");
            	// The break stops at the first match, so at most one field gets is_number, and
            	// none does when no field name equals the number key.
            	for (Map<String, Object> field : fields) {
                    if(numberKey != null && numberKey.equals(field.get("field"))){
                        field.put("is_number", true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取基础资料获取的属性
     */
    @NotNull
    default LinkedHashMap<String, String> getBasePropKeys(BasedataEntityType basedataEntityType) {
        LinkedHashMap<String, String> fieldKeys = new LinkedHashMap<>(3);
        // With a primary key, its own name is both key and value; otherwise pk maps to id. Number
        // and name fall back to literal names when the entity defines none.
        ISimpleProperty primaryKey = basedataEntityType.getPrimaryKey();
        if (primaryKey != null) {
            fieldKeys.put(primaryKey.getName(), primaryKey.getName());
        } else {
            fieldKeys.put("pk", "id");
        }
        if(StringUtils.isNotEmpty(basedataEntityType.getNumberProperty())) {
            fieldKeys.put("number", basedataEntityType.getNumberProperty());
        } else {
            fieldKeys.put("number", "number");
        }
        if(StringUtils.isNotEmpty(basedataEntityType.getNameProperty())) {
            fieldKeys.put("name", basedataEntityType.getNameProperty());
        } else {
            fieldKeys.put("name", "name");
        }
        return fieldKeys;
    }

    /**
     * 填充基础资料的字段信息
     *
     * @param map 实体模型属性Map
     * @param dataEntityType 基础资料类型
     * @param fieldKeys 字段键映射，值为需要输出的实际字段名称
     */
    default void setSchemaFields(Map<String, Object> map, IDataEntityType dataEntityType, LinkedHashMap<String, String> fieldKeys) {
        List<Map<String, Object>> fields = new ArrayList<>(16);
        // Fields follow the entity's property order, not the key order, and a property matches by
        // its name against the key map values.
        for (IDataEntityProperty prop : dataEntityType.getProperties()) {
            if (fieldKeys.containsValue(prop.getName())) {
                Setter setter = PropSetterFactory.createSetter(prop);
                Map<String, Object> schema = setter.getSchema();
                if (!schema.isEmpty()) {
                    // This is set after getSchema, so even a primary-key field is listed as not
                    // required.
                    schema.put("is_required", false);
                    fields.add(schema);
                }
            }
        }
        // With no match, fields is left absent rather than empty, which the null check in
        // setSchema handles.
        if (!fields.isEmpty()) {
            map.put("fields", fields);
        }
    }
}
