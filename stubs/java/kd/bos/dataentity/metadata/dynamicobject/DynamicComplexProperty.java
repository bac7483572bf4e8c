// Stand-in for the platform's property holding one referenced dynamic object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
        propertyType = DynamicObject.class;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
