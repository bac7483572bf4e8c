// Stand-in for the base-services module's helper that opens a form as a dialog of a plug-in's view.
package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {

    /** Shows the form modally with the parameters; its closing calls back the plug-in with the key. */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params,
                                String callBackKey) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (caption != null && !caption.isEmpty()) {
            p.setCaption(caption);
        }
        if (params != null) {
            p.setCustomParams(params);
        }
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
        plugin.getView().showForm(p);
    }
}
