/*
 * Describes a bill reference as REF whose data_model is the referenced bill entity id and whose
 * is_required follows the must-input flag; no fields are listed.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

import kd.bos.entity.property.RefBillProp;

public class RefBillPropSetter extends AbstractSetter {
	public RefBillPropSetter(RefBillProp refBillProp) {
		super(refBillProp);
	}

	@Override
	public void setSchema(Map<String, Object> map) {
		RefBillProp refBillProp = getProperty();
		map.put("data_type", "REF");
		map.put("data_model", refBillProp.getBillEntityId());
		map.put("is_required", refBillProp.isMustInput());
	}
}
