// Stand-in for the platform's integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
