/*
 * Decimal fields reuse the field schema from FieldPropSetter unchanged.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import kd.bos.entity.property.FieldProp;

public class DecimalPropSetter extends FieldPropSetter {
	public DecimalPropSetter(FieldProp fieldProp) {
		super(fieldProp);
	}
}
