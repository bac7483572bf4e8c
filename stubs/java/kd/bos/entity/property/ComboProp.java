// Stand-in for the platform's combo (drop-down) property with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
