// Stand-in for the platform's control showing a property of a base-data field.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
    public BasedataPropEdit(String key) { super(key); }
}
