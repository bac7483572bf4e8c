// Stand-in for the platform's edit control of a base-data field.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    public BasedataEdit(String key) { super(key); }
}
