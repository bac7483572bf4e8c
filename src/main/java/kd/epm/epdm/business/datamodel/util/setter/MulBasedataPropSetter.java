/*
 * Describes a multi-select base data property with data_type from its value type's class name and
 * is_required from its must-input flag. It then adds the referenced model and key fields through
 * IBaseDataSetter.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.MulBasedataProp;
import kd.epm.epdm.business.datamodel.util.CommonUtil;

public class MulBasedataPropSetter extends AbstractSetter implements IBaseDataSetter {
	public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
		super(mulBasedataProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		MulBasedataProp mulBasedataProp = getProperty();
		map.put("data_type", CommonUtil.formatDataType(mulBasedataProp.getPropertyType().getSimpleName()));
		map.put("is_required", mulBasedataProp.isMustInput());
		setSchema(map, mulBasedataProp);
	}
}
