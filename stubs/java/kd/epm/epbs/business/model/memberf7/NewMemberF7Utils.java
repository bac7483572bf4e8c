// Stand-in for the base-services member picker: builds the picker parameters and opens the picker form.
package kd.epm.epbs.business.model.memberf7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

public class NewMemberF7Utils {
    private static final String PARAM_KEY = "memberF7Parameter";

    public static SdkMemberF7Parameter createParameter(Long modelId, Long bizModelId, String dimNumber) {
        return new SdkMemberF7Parameter(modelId, bizModelId, dimNumber, DimensionServiceHelper.getDimensionId(modelId, dimNumber));
    }

    public static SdkMemberF7Parameter createParmater(Long modelId, Long dimId) {
        return new SdkMemberF7Parameter(modelId, null, null, dimId);
    }

    public static void openF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack callBack) {
        open(view, "epbs_memberf7", parameter, callBack);
    }

    public static void openF8(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack callBack) {
        open(view, "epbs_memberf8", parameter, callBack);
    }

    private static void open(IFormView view, String formId, SdkMemberF7Parameter parameter, CloseCallBack callBack) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.setCaption(parameter.getCaption());
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam(PARAM_KEY, parameter);
        show.setCloseCallBack(callBack);
        view.showForm(show);
    }
}
