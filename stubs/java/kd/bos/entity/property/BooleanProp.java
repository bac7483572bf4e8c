// Stand-in for the platform's check box property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
