/*
 * Checks FormUtil.setCatalogDisplayName, which renames the catalog captions of a data-model form
 * from two custom parameters of the form's show parameter. Only when both parameters are present
 * does it change the control captions and the entity field's display name.
 */
package kd.epm.epdm.business.datamodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;

class FormUtilTest {

    @Test
    void catalogCaptionsComeFromTheCustomParameters() {
        FormView view = new FormView("epdm_datamodel");
        BasedataEdit catalog = view.addControl(new BasedataEdit("catalog"));
        BasedataPropEdit scope = view.addControl(new BasedataPropEdit("scope"));
        view.getFormShowParameter().setCustomParam(FormUtil.CATALOG_ALIAS, "专业领域");
        view.getFormShowParameter().setCustomParam(FormUtil.CATALOG_ALIAS_PARENT, "层级");

        FormUtil.setCatalogDisplayName(view, view.getModel());

        assertEquals("专业领域", catalog.getCaption().getLocaleValue());
        assertEquals("层级", scope.getCaption().getLocaleValue());
        // The display name of the metadata field changes too, not only the control caption.
        assertEquals("专业领域", view.getModel().getDataEntityType().getAllFields().get("catalog").getDisplayName().getLocaleValue());
    }

    @Test
    void nothingChangesWithoutBothParameters() {
        FormView view = new FormView("epdm_datamodel");
        BasedataEdit catalog = view.addControl(new BasedataEdit("catalog"));
        view.getFormShowParameter().setCustomParam(FormUtil.CATALOG_ALIAS, "专业领域");

        FormUtil.setCatalogDisplayName(view, view.getModel());

        assertNull(catalog.getCaption());
    }
}
