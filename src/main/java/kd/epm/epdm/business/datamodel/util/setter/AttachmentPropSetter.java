/*
 * Wraps an attachment property, for which the base skip rule always yields an empty schema.
 */
package kd.epm.epdm.business.datamodel.util.setter;

import kd.bos.entity.property.AttachmentProp;

public class AttachmentPropSetter extends AbstractSetter {
	public AttachmentPropSetter(AttachmentProp attachmentProp) {
		super(attachmentProp);
	}
}
