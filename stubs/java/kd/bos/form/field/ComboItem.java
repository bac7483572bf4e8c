// Stand-in for the platform's option of a combo control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final String value;
    private final boolean visible;

    public ComboItem(LocaleString caption, String value) {
        this(null, caption, value, true);
    }

    public ComboItem(String color, LocaleString caption, String value, boolean visible) {
        // The caption is dropped here, unlike the platform's ComboItem, which keeps it.
        this.value = value;
        this.visible = visible;
    }

    public String getValue() { return value; }

    public boolean isVisible() { return visible; }
}
