/*
 * Builds a callback that turns a preset field into a list column and inserts it at a given
 * position, skipping fields whose alias has no property.
 */
package kd.epm.epdm.common.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ObjIntConsumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;

/**
 * 列表列编辑
 */
public class ListColumnEditUtil {

    /**
     * 按预置字段在指定位置插入列表列：字段别名（大写）映射到列表属性，标题取预置字段名称（带列过滤、排序设置），未映射的字段跳过
     */
    public static ObjIntConsumer<EPDMDataModelPreset> addListColumnFunc(Map<String, String> aliasToPropertyName,
                                                                      List<IListColumn> listColumns) {
        return (preset, index) -> {
            String field = preset.getField();
            // Upper-cased with Locale.ROOT to fit upper-case alias keys such as those from
            // MetadataUtil; a null field is skipped.
            String property = field == null ? null : aliasToPropertyName.get(field.toUpperCase(Locale.ROOT));
            if (property == null) {
                return;
            }
            ListColumn column = new ListColumn();
            column.setListFieldKey(property);
            column.setCaption(new LocaleString(preset.getContent()));
            column.setColumnFilter(preset.isColumnFilter());
            column.setColumnOrder(preset.isColumnOrder());
            // The index is clamped to 0..size: with 4 columns, index 9 appends at 4 and -2 inserts
            // at 0; each insert shifts later columns right.
            listColumns.add(Math.max(0, Math.min(index, listColumns.size())), column);
        };
    }

    private ListColumnEditUtil() {
    }
}
