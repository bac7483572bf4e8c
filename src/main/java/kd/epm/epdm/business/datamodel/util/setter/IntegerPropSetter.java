/*
 * Integer fields reuse the field schema from FieldPropSetter unchanged.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import kd.bos.entity.property.FieldProp;

public class IntegerPropSetter extends FieldPropSetter {
	public IntegerPropSetter(FieldProp fieldProp) {
		super(fieldProp);
	}
}
