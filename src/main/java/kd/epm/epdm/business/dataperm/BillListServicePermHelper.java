/*
 * Adds the current user's row filter for a preset data model to an export service's filters and
 * sets the fields the user may see. Each condition in the filter has its property renamed from a
 * data-model field alias to the export entity's property name before the filter is added.
 */
package kd.epm.epdm.business.dataperm;

import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 预置逻辑表列表导出的数据权限
 */
public class BillListServicePermHelper {

    /**
     * 加入当前用户在预置逻辑表上的行权限（数据模型字段按别名换成导出实体的属性），并设置有权限的字段
     */
    public static void setPermQfilter(ExportBillListService service, DataModelPresetEnum presetEnum) {
        QFilter filter = DataModelPermHelper.filterRecords(presetEnum.getId());
        if (filter != null) {
            Map<String, String> aliasToProperty = MetadataUtil.getAliasToPropertyName(service.getEntityNumber());
            QFBuilder.iterator(filter, f -> {
                // The lookup key is upper-cased, so only upper-case alias keys can match. A
                // condition whose alias has no entry keeps its original property.
                String property = f.getProperty() == null ? null : aliasToProperty.get(f.getProperty().toUpperCase(Locale.ROOT));
                if (property != null) {
                    f.__setProperty(property);
                }
            });
            service.getFilters().add(filter);
        }
        service.setPermFields(DataModelPermHelper.filterFields(presetEnum.getId()));
    }

    private BillListServicePermHelper() {
    }
}
