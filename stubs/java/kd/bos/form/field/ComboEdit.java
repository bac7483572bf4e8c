// Stand-in for the platform's edit control of a combo field: keeps the options it was given.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ComboEdit(String key) { super(key); }

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems; }
}
