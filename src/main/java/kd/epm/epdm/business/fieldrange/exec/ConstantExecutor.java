/*
 * Yields one fixed text. When the context carries a data type, the text goes through TypeConverter
 * first; otherwise it is returned as it is.
 */
package kd.epm.epdm.business.fieldrange.exec;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * 常量执行器 —— 返回常量值，不含参数引用和函数调用。
 * <p><b>类型转换</b>：上下文中指定了目标类型时，常量按目标类型进行转换。</p>
 */
public class ConstantExecutor implements ExpressionExecutor {

    private final String value;

    public ConstantExecutor(String value) {
        this.value = value;
    }

    @Override
    public Object execute(ExpressionContext ctx) {
        BizModelErDataTypeEnum dataType = ctx != null ? ctx.getDataType() : null;
        // A null context or a null data type leaves the value as the raw string.
        if (dataType != null) {
            return TypeConverter.convert(value, dataType);
        }
        return value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ConstantExecutor{value='" + value + '\'' + '}';
    }
}
