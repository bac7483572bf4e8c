/*
 * Control and field keys of the query designer function dialog; s() returns the key text.
 */
package kd.epm.epdm.common.enums.form;

/**
 * 查询设计器函数对话框的控件与字段标识
 */
public enum EpdmAnalysisFuncEnum {
    fieldstreeviewap, funcstreeviewap, script, returntype, field;

    public String s() {
        return name();
    }
}
