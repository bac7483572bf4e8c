// Stand-in for the platform's primary-key property.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp(String name, Class<?> type) {
        super(name, type, null);
        primaryKey = true;
    }

    public boolean isRefId() {
        return false;
    }
}
