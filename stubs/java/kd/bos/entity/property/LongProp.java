// Stand-in for the platform's long integer property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
