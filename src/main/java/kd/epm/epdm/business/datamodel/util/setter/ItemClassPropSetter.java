/*
 * Describes a multi-class base data property as REF(?) with is_required from its must-input flag.
 * It lists the primary key, id, number and name fields of the topmost entity type above the
 * property, not those of a referenced base data entity.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.util.Assert;

public class ItemClassPropSetter extends AbstractSetter implements IBaseDataSetter {
	public ItemClassPropSetter(ItemClassProp baseData) {
		super(baseData);
		// Construction rejects a property whose type property name is null, with a message naming
		// the property.
		Assert.notNull(baseData.getTypePropName(), String.format(
				ResManager.loadKDString("多类别基础资料%s关联属性不能为空", "ItemClassPropSetter_0", "epm-epml-business"),
				baseData.getName()));
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		ItemClassProp classProp = getProperty();
		map.put("data_type", "REF(?)");
		map.put("is_required", classProp.isMustInput());
		// 向上查找最顶层的实体类型
		IDataEntityType parentProp = classProp.getParent();
		// For example, a field in an entry of a bill climbs from the entry to the bill and stops
		// there, because the bill's parent is null.
		while (parentProp != null && parentProp.getParent() != null) {
			parentProp = parentProp.getParent();
		}

		if (parentProp != null) {
			// 使用固定的字段键，不走基础资料通用的 setSchema
		    LinkedHashMap<String, String> keys = new LinkedHashMap<>(4);
		    ISimpleProperty primaryKey = parentProp.getPrimaryKey();
		    if (primaryKey != null) {
		        keys.put("pk", primaryKey.getName());
		    }
		    keys.put("id", "id");
			keys.put("number", "number");
			keys.put("name", "name");
			setSchemaFields(map, parentProp, keys);
		}
	}
}
