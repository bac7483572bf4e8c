// Stand-in for the base-services module's helper that sets how a form opens.
package kd.epm.epbs.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenStyleUtil {

    /**
     * Opens the form as a page of the application in the main window (no modal show type) and gives it the
     * application of the calling view.
     */
    public static void setRightOpenStyle4MainNewTabPage(FormShowParameter parameter, IFormView view, String appId) {
        parameter.getOpenStyle().setShowType(null);
        parameter.setAppId(appId != null ? appId : view.getFormShowParameter().getAppId());
    }
}
