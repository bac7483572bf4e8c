// Stand-in for the platform's call-back a form runs in its plug-in when a child form closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        // The plug-in is dropped here, whereas the platform's CloseCallBack keeps its class name.
        this.actionId = actionId;
    }

    public String getActionId() { return actionId; }
}
