/*
 * Mutable bean for one preset field configuration: the field name, its content, its reference
 * settings (type, field, target, shown fields, symbol), data type, preset flag, reference
 * extension map and two list-column switches. It has no logic of its own; values pass in and out
 * through plain accessors.
 */
package kd.epm.epdm.common.entity;

import java.util.Map;

/**
 * 预置逻辑表（凭证、余额、现金流量）的用户字段配置，对应 epdm_dm_preset 的一行
 */
public class EPDMDataModelPreset {

    private String field;
    private String content;
    private String refType;
    private String refField;
    private String ref;
    private String showFields;
    private String refSymbol;
    private String datatype;
    /**
     * Defaults to false until setPreSet is called.
     */
    private boolean preSet;
    /**
     * setRefExt stores the caller's map reference itself, so later changes to that map show
     * through this field.
     */
    private Map<String, Object> refExt;
    /** 列表列支持过滤 */
    private boolean columnFilter;
    /** 列表列支持排序 */
    private boolean columnOrder;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getShowFields() {
        return showFields;
    }

    public void setShowFields(String showFields) {
        this.showFields = showFields;
    }

    public String getRefSymbol() {
        return refSymbol;
    }

    public void setRefSymbol(String refSymbol) {
        this.refSymbol = refSymbol;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public void setRefExt(Map<String, Object> refExt) {
        this.refExt = refExt;
    }

    /**
     * Like columnOrder, this flag defaults to false when the setter is never called.
     */
    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public boolean isColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(boolean columnOrder) {
        this.columnOrder = columnOrder;
    }
}
