/*
 * Describes a multilingual text property as ml_string, taking is_required from its must-input
 * flag; labels keep the base display names.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextPropSetter extends AbstractSetter {
	public MuliLangTextPropSetter(MuliLangTextProp mulLangTextProp) {
		super(mulLangTextProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		MuliLangTextProp mulLangTextProp = getProperty();
		map.put("data_type", "ml_string");
		map.put("is_required", mulLangTextProp.isMustInput());
	}
}
