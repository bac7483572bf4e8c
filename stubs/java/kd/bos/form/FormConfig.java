// Stand-in for the platform's configuration of a form.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String f7ListFormId;

    public FormConfig(String entityTypeId, String f7ListFormId) {
        this.entityTypeId = entityTypeId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getEntityTypeId() { return entityTypeId; }

    public String getF7ListFormId() { return f7ListFormId; }
}
