// Stand-in for the platform's attachment property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class AttachmentProp extends DynamicCollectionProperty {
}
