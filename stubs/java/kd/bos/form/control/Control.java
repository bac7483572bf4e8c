// Stand-in for the platform's base of the controls of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) { this.key = key; }

    public String getKey() { return key; }

    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }
}
