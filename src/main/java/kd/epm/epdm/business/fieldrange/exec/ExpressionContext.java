/*
 * Holds, in final fields, the run-time inputs that executors read during one evaluation: parameter
 * codes mapped to member-code lists, the target data type, the scope type and the ordered
 * parameter codes.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * 表达式执行上下文
 * <p>
 * 包含执行过程中需要的运行时变量：参数成员Map、目标类型、数据域等
 * 执行器通过 Context 访问各种信息。
 * </p>
 */
public class ExpressionContext {

    /**
     * 参数编码 → 成员编码列表
     */
    private final Map<String, List<String>> paramMembers;

    /**
     * 目标字段数据类型
     */
    private final BizModelErDataTypeEnum dataType;

    /**
     * 数据域
     */
    private final String scopeType;

    /**
     * 参数编码有序列表
     */
    private final List<String> paramNumbers;

    /**
     * References are stored as given, with no copying and no null checks; the executors shown here
     * treat a null data type as no conversion.
     */
    public ExpressionContext(Map<String, List<String>> paramMembers, BizModelErDataTypeEnum dataType,
                              String scopeType, List<String> paramNumbers) {
        this.paramMembers = paramMembers;
        this.dataType = dataType;
        this.scopeType = scopeType;
        this.paramNumbers = paramNumbers;
    }

    public Map<String, List<String>> getParamMembers() {
        return paramMembers;
    }

    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    public String getScopeType() {
        return scopeType;
    }

    public List<String> getParamNumbers() {
        return paramNumbers;
    }
}
