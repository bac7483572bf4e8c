/*
 * Exports a bill list to an xlsx file. The constructor records the list's visible columns, their
 * captions and its current filters. Optional setters add selected-rows mode, a row type, a
 * per-page converter, field permissions and custom cell writers. queryData counts the rows, writes
 * the header, then streams the query in batches of 1000: each row becomes a DynamicObject, and
 * each page is written cell by cell under permission checks. export must follow queryData: it
 * writes a temp file, starts a download through the view, then disposes the workbook, so a second
 * export fails until queryData runs again.
 */
package kd.epm.epdm.common.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.google.common.collect.Multimap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.function.IRunnable;
import kd.epm.epdm.common.util.MetadataUtil;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 列表导出：按列表显示的列分批查询数据写入xlsx，并经页面下载
 */
public class ExportBillListService {

    /** 每批查询、写入的行数 */
    private static final int BATCH_SIZE = 1000;
    /** 单个工作表的最大数据行数 */
    private static final int MAX_ROWS = 1048575;

    /**
     * Supplies the columns, filters, selected rows, entity name and view. The no-argument
     * constructor leaves it null, and getEntityNumber, queryData and export all read it.
     */
    protected BillList billList;
    protected String expFileName;
    /** 导出的列（列表显示的字段标识），按列表顺序 */
    protected Collection<String> listFieldKeys = new ArrayList<>(16);
    /** 查询字段（导出实体上的字段） */
    protected Collection<String> selectFields = new LinkedHashSet<>(16);
    protected List<QFilter> filters = new ArrayList<>(16);
    /** 导出实体的全部字段：属性名 -> 别名 */
    protected Map<String, String> allPresetFields;

    /**
     * True exports everything the filters match; false adds a primary key filter for the selected
     * rows.
     */
    private boolean list = true;
    /**
     * When null, doQuery builds a row type from the query fields, with one Object property per
     * field.
     */
    private DynamicObjectType dynamicObjectType;
    private Consumer<DynamicObjectCollection> pageConverter;
    private IFormView groupFormView;
    private Multimap<String, String> oriFieldsMap;
    /**
     * Keyed by list field key. An action here replaces the normal value lookup for that column.
     */
    private final Map<String, BiConsumer<Object, SXSSFCell>> userActions = new HashMap<>(16);
    /**
     * Header text per list field key. A column without a caption shows its key instead.
     */
    private final Map<String, String> captions = new HashMap<>(16);
    /**
     * Replaced by buildSelectFields inside queryData. Before that it is empty, so permFieldMapping
     * returns its argument unchanged.
     */
    private Map<String, String> fieldKeyRealField = new HashMap<>(16);
    /** 有权限的字段（别名小写），null表示不限制 */
    private Map<String, Object> permFields;
    /**
     * Created by queryData, then disposed and set to null by export.
     */
    private SXSSFWorkbook workbook;

    public ExportBillListService() {
    }

    public ExportBillListService(BillList billList, String expFileName) {
        this.billList = billList;
        this.expFileName = expFileName;
        for (IListColumn column : billList.getShowListColumns()) {
            // Only columns whose visibility value is odd are exported. For example, 1 and 3 pass,
            // while 0 and 2 do not. A negative odd value gives -1 and is also skipped.
            if (column.getUserVisible() % 2 == 1) {
                listFieldKeys.add(column.getFieldName());
                // Captions are taken only from ListColumn instances that have a caption.
                if (column instanceof ListColumn && ((ListColumn) column).getCaption() != null) {
                    captions.put(column.getFieldName(), ((ListColumn) column).getCaption().getLocaleValue());
                }
            }
        }
        // Copies the list's current filters once, so later changes on the list do not reach this
        // export.
        filters.addAll(billList.getFilterParameter().getQFilters());
    }

    /**
     * @param list          true导出列表全部数据，false只导出选中行
     * @param type          导出行的数据类型（列表的动态类型）
     * @param pageConverter 每批行写入前的转换
     */
    public void setList(boolean list, DynamicObjectType type, Consumer<DynamicObjectCollection> pageConverter) {
        this.list = list;
        this.dynamicObjectType = type;
        this.pageConverter = pageConverter;
    }

    public void setGroupFormView(IFormView groupFormView) {
        this.groupFormView = groupFormView;
    }

    public Multimap<String, String> getOriFieldsMap() {
        return oriFieldsMap;
    }

    public void setOriFieldsMap(Multimap<String, String> oriFieldsMap) {
        this.oriFieldsMap = oriFieldsMap;
    }

    /** 有权限的字段（数据模型字段标识），null表示不限制 */
    public void setPermFields(Map<String, Object> permFields) {
        this.permFields = permFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void addSelectFields(String field) {
        selectFields.add(field);
    }

    /**
     * 自行计算某列单元格的值：参数为行数据与单元格
     */
    public void addUserActions(String listKey, BiConsumer<Object, SXSSFCell> action) {
        userActions.put(listKey, action);
    }

    /** 公共字段基础资料条件的处理，供子类扩展 */
    public void dealCommonBaseDataFilter() {
    }

    public String getEntityNumber() {
        return billList.getEntityType().getName();
    }

    public String getOrderBy() {
        // Null means the query has no ordering; subclasses can override this.
        return null;
    }

    /**
     * 列表字段 -> 实际查询字段，只含导出实体上存在的字段，并加入查询字段
     */
    public Map<String, String> buildSelectFields() {
        // Uses the property names of the export entity. A list column that is not a property stays
        // in the header, but its cells stay empty unless a user action fills them.
        Set<String> props = new HashSet<>(MetadataUtil.getPropertyToAlias(getEntityNumber()).keySet());
        Map<String, String> map = new LinkedHashMap<>(listFieldKeys.size());
        for (String key : listFieldKeys) {
            if (props.contains(key)) {
                selectFields.add(key);
                map.put(key, key);
            }
        }
        return map;
    }

    /**
     * 查询数据并写入工作表，每批写完后执行回调
     */
    public void queryData(Runnable afterBatch) {
        // Each call in selected-rows mode appends another "id in" filter. The LinkedHashSet drops
        // repeated keys and keeps selection order.
        if (!list) {
            Set<Object> pks = new LinkedHashSet<>();
            for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
                pks.add(pk);
            }
            filters.add(getFilterByPrimaryKey("id", pks));
        }
        // Must run before any row is written, because noPermFieldDeal maps fields through this
        // map.
        fieldKeyRealField = buildSelectFields();
        String entity = getEntityNumber();
        // Until this is set, noPermFieldDeal treats every field as permitted.
        allPresetFields = MetadataUtil.getPropertyToAlias(entity);
        // The limit is one below the xlsx sheet maximum of 1048576 rows, leaving room for the
        // header. For example, 1048576 matching rows throws here, before any workbook exists.
        if (queryCount(entity, filters) > MAX_ROWS) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出数据超过%s行，请缩小查询范围。",
                    "ExportBillListService_1", "epm-epml-common"), MAX_ROWS));
        }
        // POI keeps only the last 1000 rows in memory; older rows are flushed to temporary files.
        workbook = new SXSSFWorkbook(BATCH_SIZE);
        SXSSFSheet sheet = workbook.createSheet(expFileName);
        // The header takes row 0, so data rows start at 1 through getLastRowNum + 1.
        SXSSFRow header = sheet.createRow(0);
        int col = 0;
        for (String key : listFieldKeys) {
            header.createCell(col++).setCellValue(captions.getOrDefault(key, key));
        }
        // One default style is shared by every data cell.
        CellStyle cellStyle = workbook.createCellStyle();
        // A null callback becomes a no-op, and a Runnable is adapted to IRunnable through a method
        // reference.
        doQuery(cellStyle, entity, sheet, fieldKeyRealField, afterBatch == null ? () -> { } : afterBatch::run);
    }

    public void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet, Map<String, String> fieldKeyRealField,
                        IRunnable saveToSheet) {
        doQuery(cellStyle, entityName, sheet, fieldKeyRealField, saveToSheet, filters, getOrderBy());
    }

    protected void doQuery(CellStyle cellStyle, String entityName, SXSSFSheet sheet, Map<String, String> fieldKeyRealField,
                           IRunnable saveToSheet, List<QFilter> filters, String orderBy) {
        Set<String> fields = new LinkedHashSet<>(selectFields);
        // "id" is always queried. The set keeps it once, even if it was already selected.
        fields.add("id");
        DynamicObjectType type = dynamicObjectType != null ? dynamicObjectType : rowType(fields);
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        // try-with-resources closes the DataSet even when writing a page throws.
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, String.join(",", fields),
                filters.toArray(new QFilter[0]), orderBy)) {
            while (rows.hasNext()) {
                page.add(toDynamicObject(rows.next(), type, fields));
                // For example, 2500 rows are written as pages of 1000 and 1000 inside the loop,
                // then 500 after it, so the callback runs three times.
                if (page.size() >= BATCH_SIZE) {
                    writePage(page, cellStyle, sheet, fieldKeyRealField, saveToSheet);
                    page = new DynamicObjectCollection(type, null);
                }
            }
        }
        // With no rows, nothing is written, the callback never runs, and the sheet holds only the
        // header.
        if (!page.isEmpty()) {
            writePage(page, cellStyle, sheet, fieldKeyRealField, saveToSheet);
        }
    }

    protected int queryCount(String entityName, List<QFilter> filters) {
        // The count is the size of a full id query, so every matching id is loaded once.
        return QueryServiceHelper.query(entityName, "id", filters.toArray(new QFilter[0])).size();
    }

    /**
     * 选中行的过滤条件
     */
    protected QFilter getFilterByPrimaryKey(String idProp, Set<Object> selectedPrimaryKeys) {
        return new QFilter(idProp, "in", selectedPrimaryKeys);
    }

    /**
     * 校验权限用的字段：列表字段对应的查询字段
     */
    protected String permFieldMapping(String selectField) {
        // buildSelectFields maps each key to itself, so only subclasses that change the map see a
        // different field here.
        String real = fieldKeyRealField.get(selectField);
        return real != null ? real : selectField;
    }

    /**
     * 查询字段对应的行数据字段
     */
    protected String convertToDynField(String realField) {
        // Identity here; subclasses can rename query fields to the names used on the row objects.
        return realField;
    }

    public String convertToDynField(Object row, String field) {
        String dynField = convertToDynField(field);
        // Falls back to the query field name when the row lacks the converted property.
        return row instanceof DynamicObject && ((DynamicObject) row).containsProperty(dynField) ? dynField : field;
    }

    /**
     * 字段无权限时清空单元格并返回true
     */
    public boolean noPermFieldDeal(String field, SXSSFCell cell) {
        // A null permFields means no restriction. A null allPresetFields (before queryData) also
        // skips the check.
        if (permFields == null || allPresetFields == null) {
            return false;
        }
        String alias = allPresetFields.get(permFieldMapping(field));
        // Looks up the alias of the mapped field and compares it in lowercase. For example, alias
        // "FOrgId" is checked as "forgid". A field with no alias is never treated as forbidden.
        boolean noPerm = alias != null && !permFields.containsKey(alias.toLowerCase(Locale.ROOT));
        if (noPerm && cell != null) {
            cell.setBlank();
        }
        return noPerm;
    }

    public static String getRowStringValue(Object row, String field) {
        // Returns null when the row is not a DynamicObject, the field is null, or the row has no
        // such property.
        if (!(row instanceof DynamicObject) || field == null || !((DynamicObject) row).containsProperty(field)) {
            return null;
        }
        Object value = ((DynamicObject) row).get(field);
        if (value instanceof DynamicObject) {
            // A referenced object is shown by its "number" value.
            value = ((DynamicObject) value).get("number");
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids scientific notation; for example, 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * 写出文件并经页面下载
     */
    public void export() {
        // queryData must have run first, and a previous export clears the workbook.
        if (workbook == null) {
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据。", "ExportBillListService_2", "epm-epml-common"));
        }
        try {
            // File.createTempFile needs a prefix of at least three characters. An expFileName
            // shorter than two characters throws IllegalArgumentException, which the IOException
            // catch does not handle.
            File file = File.createTempFile(expFileName + "_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            // A group form view, when set, takes precedence over the list's own view.
            IFormView view = groupFormView != null ? groupFormView : billList.getView();
            view.download(file.toURI().toString());
        } catch (IOException e) {
            // Wraps the IOException message in a business exception.
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs even after a failure, so the workbook's temporary files are released and the
            // next export needs a new queryData.
            workbook.dispose();
            workbook = null;
        }
    }

    private void writePage(DynamicObjectCollection page, CellStyle cellStyle, SXSSFSheet sheet,
                           Map<String, String> fieldKeyRealField, IRunnable saveToSheet) {
        // The converter may change the page in place before any cell is read.
        if (pageConverter != null) {
            pageConverter.accept(page);
        }
        for (DynamicObject obj : page) {
            SXSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
            int col = 0;
            for (String key : listFieldKeys) {
                SXSSFCell cell = row.createCell(col++);
                // The style is set before the permission check, so blanked cells keep it too.
                cell.setCellStyle(cellStyle);
                // The permission check comes first, so a forbidden column stays blank even when it
                // has a user action.
                if (noPermFieldDeal(key, cell)) {
                    continue;
                }
                BiConsumer<Object, SXSSFCell> action = userActions.get(key);
                if (action != null) {
                    action.accept(obj, cell);
                } else if (fieldKeyRealField.containsKey(key)) {
                    cell.setCellValue(getRowStringValue(obj, convertToDynField(obj, fieldKeyRealField.get(key))));
                }
            }
        }
        // Runs once per written page, after all of that page's rows.
        saveToSheet.run();
    }

    private DynamicObject toDynamicObject(Row row, DynamicObjectType type, Collection<String> fields) {
        DynamicObject obj = new DynamicObject(type);
        for (String field : fields) {
            // Tries the converted property name first, then the raw query field name.
            String dynField = convertToDynField(field);
            IDataEntityProperty p = type.getProperty(dynField);
            if (p == null) {
                p = type.getProperty(field);
            }
            // Only simple properties are filled. Reference and collection properties are skipped,
            // even when the query returned a value for them.
            if (p != null && !(p instanceof DynamicComplexProperty) && !(p instanceof DynamicCollectionProperty)) {
                obj.set(p, row.get(field));
            }
        }
        return obj;
    }

    private static DynamicObjectType rowType(Collection<String> fields) {
        DynamicObjectType type = new DynamicObjectType("export");
        for (String field : fields) {
            // Registers every field as an Object-typed simple property, so any value the query
            // returns can be stored.
            type.registerSimpleProperty(new DynamicSimpleProperty(field, Object.class, null));
        }
        return type;
    }
}
