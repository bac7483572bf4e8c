/*
 * Long fields reuse the field schema from FieldPropSetter unchanged.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import kd.bos.entity.property.FieldProp;

public class LongPropSetter extends FieldPropSetter {
	public LongPropSetter(FieldProp fieldProp) {
		super(fieldProp);
	}
}
