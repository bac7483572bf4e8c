// Stand-in for the platform's entry property (rows in their own table).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public boolean isEntryMustInput() {
        return mustInput;
    }
}
