/*
 * Describes a generic property using its name as label in place of the display name, and its value
 * type's class name as data_type. Required and primary key stay false.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.epm.epdm.business.datamodel.util.CommonUtil;

public class GeneralValuePropSetter extends AbstractSetter {
	public GeneralValuePropSetter(IDataEntityProperty prop) {
		super(prop);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		map.put("label", prop.getName());
		map.put("data_type", CommonUtil.formatDataType(prop.getPropertyType().getSimpleName()));
	}
}
