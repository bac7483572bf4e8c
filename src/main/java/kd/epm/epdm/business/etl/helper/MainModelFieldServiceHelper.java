/*
 * Adds fields to or removes fields from a main data model, and keeps two things in step: the
 * physical columns of the model's table and the preset field rows stored under the model. Both
 * directions load the model to get its table name and reach the table through a DDL wrapper over a
 * data source. Column names and preset field names are compared in lower case with Locale.ENGLISH.
 * Table DDL always runs before preset rows are saved or deleted.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

/**
 * 主模型字段的增删：同时修改字段行和表结构
 */
public class MainModelFieldServiceHelper {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MainModelFieldServiceHelper() {
    }

    /**
     * 增加字段：表中没有的列执行增加列，没有字段行的补字段行（列定义可带 resMainId）。extra、flag 未使用。
     */
    public static void add(Long mainModelId, String linkNumber, Object extra, List<Map<String, Object>> cols,
                           boolean flag) {
        // A null or empty column list does nothing: the model is not loaded, no DDL runs and
        // nothing is saved.
        if (cols == null || cols.isEmpty()) {
            return;
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle(mainModelId, EpdmDatamodelEnum.getFormId());
        String table = main.getString(EpdmDatamodelEnum.table.s());
        AbsDataSource ds = MainModelCreateServiceHelper.dataSource(linkNumber, EPDMConstant.getDBRoute().getRouteKey());
        DDLWrapper ddl = DDLWrapper.factory(ds);
        // Preset field names arrive already lower-cased, so a column definition whose field
        // differs only in case counts as present.
        Set<String> fields = presetFields(mainModelId);
        List<Map<String, Object>> newColumns = new ArrayList<>(cols.size());
        List<DynamicObject> newRows = new ArrayList<>(cols.size());
        // When the table does not exist yet, columns stays null and no column is queued for DDL,
        // so only missing preset rows are created.
        Set<String> columns = ddl.tableExists(ds, table) ? new HashSet<>(ddl.getColumnNames(ds, table)) : null;
        // New rows are numbered after the existing ones: with 5 preset rows, the first new row
        // gets sequence 6 and the next gets 7.
        int seq = fields.size();
        for (Map<String, Object> col : cols) {
            String field = D.s(col.get("field"));
            // A definition without a field name is skipped for both the DDL and the preset rows.
            if (field == null) {
                continue;
            }
            if (columns != null && !columns.contains(field.toLowerCase(Locale.ENGLISH))) {
                newColumns.add(col);
            }
            if (!fields.contains(field.toLowerCase(Locale.ENGLISH))) {
                // A resMainId that yields 0 ties the new row to this model itself, so mainModelId
                // is used as its resource id.
                long resId = D.l(col.get("resMainId"));
                newRows.add(MainModelCreateServiceHelper.newPreset(mainModelId, resId == 0L ? mainModelId : resId, col, ++seq));
            }
        }
        // Columns are added before rows are saved, so if adding a column throws, no new rows are
        // saved.
        if (!newColumns.isEmpty()) {
            ddl.addColumns(ds, table, newColumns);
        }
        if (!newRows.isEmpty()) {
            SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除字段（小写列名）：表中有的列删除，并删除对应字段行
     */
    public static void delete(Long mainModelId, Set<String> fieldNames) {
        // A null or empty set does nothing.
        if (fieldNames == null || fieldNames.isEmpty()) {
            return;
        }
        String table = BusinessDataServiceHelper.loadSingle(mainModelId, EpdmDatamodelEnum.getFormId())
                .getString(EpdmDatamodelEnum.table.s());
        AbsDataSource ds = new AbsDataSource(DBTypeEnum.SELF, EPDMConstant.getDBRoute().getRouteKey());
        DDLWrapper ddl = DDLWrapper.factory(ds);
        if (ddl.tableExists(ds, table)) {
            List<String> drop = new ArrayList<>(ddl.getColumnNames(ds, table));
            // Keeps only table columns whose lower-case name is in fieldNames, so the given names
            // must already be lower case to match.
            drop.removeIf(c -> !fieldNames.contains(c.toLowerCase(Locale.ENGLISH)));
            ddl.dropColumns(ds, table, drop);
        }
        List<Object> ids = new ArrayList<>(fieldNames.size());
        // Preset rows of this model are matched the same way on their stored field, and are then
        // removed with one delete on the collected ids.
        for (DynamicObject row : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "id,field",
                new QFilter[]{mainFilter(mainModelId)})) {
            String field = row.getString("field");
            if (field != null && fieldNames.contains(field.toLowerCase(Locale.ENGLISH))) {
                ids.add(row.get("id"));
            }
        }
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /**
     * Selects the preset rows owned by the given model.
     */
    private static QFilter mainFilter(Long mainModelId) {
        return new QFilter(EpdmDmPresetEnum.mainmodel.s(), "=", mainModelId);
    }

    /**
     * Returns the lower-cased field names of the model's preset rows and skips rows with a null
     * field; the set is empty when the model has no rows.
     */
    private static Set<String> presetFields(Long mainModelId) {
        Set<String> fields = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "field",
                new QFilter[]{mainFilter(mainModelId)})) {
            if (row.getString("field") != null) {
                fields.add(row.getString("field").toLowerCase(Locale.ENGLISH));
            }
        }
        return fields;
    }
}
