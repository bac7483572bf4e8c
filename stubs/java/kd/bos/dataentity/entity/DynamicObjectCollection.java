// Stand-in for the platform's collection of dynamic objects (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    /**
     * This stub ignores the parent, so rows keep no link back to their owner, unlike the
     * platform's collection.
     */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type);
        add(o);
        return o;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
