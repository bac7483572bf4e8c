// Stand-in for the platform's form view: renders nothing, keeps what it was asked to do so that it can be read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, List<String>> notifications = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Set<String> updated = new LinkedHashSet<>();
    private final List<String> downloads = new ArrayList<>();
    private IDataModel model;

    /** A view of the form whose entity has the form's id, with a new object as its data. */
    public FormView(String formId) {
        this(new FormShowParameter());
        parameter.setFormId(formId);
    }

    public FormView(FormShowParameter parameter) { this.parameter = parameter; }

    @Override
    public FormShowParameter getFormShowParameter() { return parameter; }

    @Override
    public IDataModel getModel() {
        if (model == null) {
            model = new DataModel(BusinessDataServiceHelper.newDynamicObject(parameter.getFormId()));
        }
        return model;
    }

    public void setModel(IDataModel model) { this.model = model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    /** Puts a control on the form. */
    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    @Override
    public void showForm(FormShowParameter parameter) { shownForms.add(parameter); }

    public List<FormShowParameter> getShownForms() { return shownForms; }

    @Override
    public void showTipNotification(String message) { notify("tip", message); }

    /**
     * The duration is ignored in this stub, whereas the platform keeps the tip on screen for that
     * long.
     */
    @Override
    public void showTipNotification(String message, int duration) { notify("tip", message); }

    @Override
    public void showErrorNotification(String message) { notify("error", message); }

    @Override
    public void showSuccessNotification(String message) { notify("success", message); }

    private void notify(String kind, String message) {
        notifications.computeIfAbsent(kind, k -> new ArrayList<>()).add(message);
    }

    /** The messages shown as notifications of a kind: "tip", "error" or "success". */
    public List<String> getNotifications(String kind) {
        return notifications.getOrDefault(kind, new ArrayList<>());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The visibility last set for a control, null if never set. */
    public Boolean getVisible(String key) { return visible.get(key); }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enabled);
        }
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, enabled);
        }
    }

    /** Whether a control was last enabled or disabled, null if never set. */
    public Boolean getEnable(String key) { return enabled.get(key); }

    /** Whether a cell of an entry row was last enabled or disabled, null if never set. */
    public Boolean getEnable(String key, int row) { return enabled.get(key + "#" + row); }

    @Override
    public void updateView(String key) { updated.add(key); }

    public Set<String> getUpdated() { return updated; }

    @Override
    public void download(String url) { downloads.add(url); }

    public List<String> getDownloads() { return downloads; }
}
