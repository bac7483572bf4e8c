/*
 * Describes a combo property as an ENUM whose enum_values map each item value to its name, with
 * is_required from the must-input flag.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.epm.epbs.common.util.D;

public class ComboPropSetter extends AbstractSetter {
	public ComboPropSetter(ComboProp comboProp) {
		super(comboProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		ComboProp comboProp = getProperty();
		List<ValueMapItem> vItems = comboProp.getComboItems();
		Map<String, Object> constantMap = new HashMap<>();
		for (ValueMapItem item : vItems) {
			// Null items and items where D.s of the value is null are dropped, and a repeated
			// value keeps the name of its last item.
			if (item != null && D.s(item.getValue()) != null) {
				constantMap.put(item.getValue(), D.s(item.getName()));
			}
		}

		map.put("data_type", "ENUM");
		map.put("enum_values", constantMap);
		map.put("is_required", comboProp.isMustInput());
	}
}
