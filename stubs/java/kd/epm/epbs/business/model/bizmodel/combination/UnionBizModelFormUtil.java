// Stand-in for the base-services opener of the "new union business model" form.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class UnionBizModelFormUtil {

    public static void openAddNewUnionBizModelForm(IFormView view, long modelId, long domainId, UnionModelBean bean,
                                                   List<UnionBizModelField> fields) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("epbs_unionbizmodel");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("modelId", modelId);
        show.setCustomParam("domainId", domainId);
        show.setCustomParam("unionModel", bean);
        show.setCustomParam("fields", new ArrayList<>(fields));
        view.showForm(show);
    }
}
