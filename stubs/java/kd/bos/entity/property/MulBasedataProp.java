// Stand-in for the platform's multi-select base-data property: rows (pkid, fbasedataid) in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
