/*
 * Describes a date-time property by copying its primary-key and must-input flags and deriving
 * data_type from the simple class name of its value type. A primary-key date therefore ends up
 * required through the base rule.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.DateTimeProp;
import kd.epm.epdm.business.datamodel.util.CommonUtil;

public class DateTimePropSetter extends AbstractSetter {
	public DateTimePropSetter(DateTimeProp dTimeProp) {
		super(dTimeProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		DateTimeProp dTimeProp = getProperty();
		map.put("is_primary_key", dTimeProp.isPrimaryKey());
		map.put("is_required", dTimeProp.isMustInput());
		map.put("data_type", CommonUtil.formatDataType(dTimeProp.getPropertyType().getSimpleName()));
	}
}
