// Stand-in for the platform's view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void updateView(String key);

    void download(String url);
}
