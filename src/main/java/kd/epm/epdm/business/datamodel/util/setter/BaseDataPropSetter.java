/*
 * Marks a base data property as a REF field and takes is_required from its must-input flag. It
 * then lets the shared IBaseDataSetter logic add the referenced model name and key fields.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.BasedataProp;

public class BaseDataPropSetter extends AbstractSetter implements IBaseDataSetter {
	public BaseDataPropSetter(BasedataProp baseData) {
		super(baseData);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		BasedataProp basedataProp = getProperty();
		map.put("data_type", "REF");
		map.put("is_required", basedataProp.isMustInput());
		setSchema(map, basedataProp);
	}
}
