/*
 * Describes a collection property by building, through PropSetterFactory, the schema of each
 * property of its item type and listing the non-empty ones under fields. Nested collections
 * therefore produce nested field lists.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.epm.epdm.business.datamodel.util.PropSetterFactory;

import org.jetbrains.annotations.NotNull;

public class DynamicCollectionSetter extends AbstractSetter {
	public DynamicCollectionSetter(@NotNull DynamicCollectionProperty property) {
		super(property);
	}

	@Override
	protected void setSchema(Map<String, Object> map) {
		// Appends to any list already under fields; when called from getSchema none exists, so a
		// new list is used, and it is stored even if empty.
		List<Map<String, Object>> items = (List<Map<String, Object>>) map.getOrDefault("fields", new ArrayList<Map<String, Object>>());
		DynamicCollectionProperty property = getProperty();
		for (IDataEntityProperty p : property.getItemType().getProperties()) {
			Setter setter = PropSetterFactory.createSetter(p);
			Map<String, Object> schema = setter.getSchema();
			if (!schema.isEmpty()) {
				items.add(schema);
			}
		}
		map.put("fields", items);
	}
}
