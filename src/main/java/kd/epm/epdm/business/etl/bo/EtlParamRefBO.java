/*
 * Plain holder for a parameter's reference selection, whose toString builds the display text;
 * refType is the only field with a getter.
 */
package kd.epm.epdm.business.etl.bo;

import java.util.List;

/**
 * 任务参数引用的数据源（参照选择页面的返回值）
 */
public class EtlParamRefBO {

    /**
     * 引用类型，DataModelRefTypeEnum 的名称
     */
    private String refType;

    /**
     * 引用对象：实体编码、辅助资料分组id、枚举id或数据模型id
     */
    private String ref;

    private String refName;

    private String refField;

    private List<String> showFields;

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public void setShowFields(List<String> showFields) {
        this.showFields = showFields;
    }

    /**
     * 显示文本：引用名称（无名称时为引用对象）加显示字段，如 客户(number,name)
     */
    @Override
    public String toString() {
        // Example: refName empty, ref "cust", refField "code", showFields [code,name] gives
        // "cust.code(code,name)". With nothing else set, the result is ref itself, which may be
        // null.
        String text = refName == null || refName.isEmpty() ? ref : refName;
        if (refField != null && !refField.isEmpty()) {
            text = text + "." + refField;
        }
        // An empty showFields list adds no parentheses.
        if (showFields != null && !showFields.isEmpty()) {
            text = text + "(" + String.join(",", showFields) + ")";
        }
        return text;
    }
}
