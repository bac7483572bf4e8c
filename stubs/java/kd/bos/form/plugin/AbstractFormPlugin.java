// Stand-in for the platform's base of form plug-ins.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public IFormView getView() { return view; }

    public void setView(IFormView view) { this.view = view; }
}
