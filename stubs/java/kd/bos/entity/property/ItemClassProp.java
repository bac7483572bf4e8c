// Stand-in for the platform's multi-type base-data property; the type is named by another property.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
