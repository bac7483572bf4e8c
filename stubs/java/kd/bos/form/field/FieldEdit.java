// Stand-in for the platform's edit control of a field: keeps the caption it was given.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private LocaleString displayName;

    public FieldEdit(String key) { super(key); }

    /** The field of the form's entity this control edits. */
    public IDataEntityProperty getProperty() { return getView().getModel().getProperty(getKey()); }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
}
