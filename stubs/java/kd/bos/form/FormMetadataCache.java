// Stand-in for the platform's form metadata cache: each stand-in form is its own entity, with no list form.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, null);
    }

    /** The list form configuration of an entity, null when it has none. */
    public static FormConfig getListFormConfig(String formId) {
        return null;
    }
}
