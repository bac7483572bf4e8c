// Stand-in for the platform's plain field property (text, number, date ...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
