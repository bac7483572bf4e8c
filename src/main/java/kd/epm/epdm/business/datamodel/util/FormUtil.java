/*
 * Relabels the catalog, scope and system controls from two custom parameters of the form's show
 * parameter: the catalog alias and its parent alias.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.epm.epbs.common.util.D;

public class FormUtil {

    public static final String CATALOG_ALIAS = "catalog_alias"; //专业领域别名
    public static final String CATALOG_ALIAS_PARENT = "catalog_alias_parent";    //层级别名
    /**
     * 设置动态层级以及专业领域参数
     * @param view
     * @param model
     */
    public static void setCatalogDisplayName(IFormView view, IDataModel model) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String catalog_alias = D.s(customParams.get(CATALOG_ALIAS));
        String catalog_alias_parent = D.s(customParams.get(CATALOG_ALIAS_PARENT));
        // Nothing changes unless both parameters give a non-null D.s result; each absent control
        // is skipped on its own.
        if (catalog_alias != null && catalog_alias_parent != null) {
            LocaleString module = new LocaleString(catalog_alias);
            LocaleString moduleParent = new LocaleString(catalog_alias_parent);

            // The catalog control takes the alias as both caption and display name.
            BasedataEdit catalog = (BasedataEdit)view.getControl("catalog");
            if (catalog != null) {
                catalog.setCaption(module);
                catalog.setDisplayName(module);
                // Besides the control, the catalog field's display name in the model's entity type
                // is set to the alias's locale value, so text read from that field's metadata
                // shows the alias too.
                Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
                IDataEntityProperty property = allFields.get("catalog");
                property.getDisplayName().setLocaleValue(module.getLocaleValue());
            }

            BasedataPropEdit scope = (BasedataPropEdit)view.getControl("scope");
            if (scope != null) {
                // Scope and system both take the parent alias as caption and display name.
                scope.setCaption(moduleParent);
                scope.setDisplayName(moduleParent);
            }

            BasedataPropEdit system = (BasedataPropEdit)view.getControl("system");
            if (system != null) {
                system.setCaption(moduleParent);
                system.setDisplayName(moduleParent);
            }
        }
    }
}
