package kd.epm.epdm.business.fieldrange.exec;

/**
 * 表达式执行器接口 —— 可执行表达式的最小单元。
 * <p>
 * 公式由 {@link ExpressionParser} 解析为一棵执行器树
 * （可能是单个执行器，也可能是 {@link CompositeExecutor} 或嵌套 {@link FunctionExecutor}），
 * 执行时通过 {@link #execute(ExpressionContext)} 逐层求值。
 * </p>
 *
 * @see ExpressionParser
 */
public interface ExpressionExecutor {

    /**
     * 执行表达式，返回执行结果。
     *
     * @param ctx 表达式上下文，包含参数成员列表、目标字段类型、数据域等运行时信息
     * @return 执行结果：字符串、集合或其它类型（由具体执行器决定）
     */
    Object execute(ExpressionContext ctx);
}
