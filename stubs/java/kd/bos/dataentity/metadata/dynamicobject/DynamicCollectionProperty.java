// Stand-in for the platform's property holding a collection of dynamic objects (entries).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        propertyType = DynamicObjectCollection.class;
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        this();
        this.name = name;
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
