// Stand-in for the platform's date-time property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
