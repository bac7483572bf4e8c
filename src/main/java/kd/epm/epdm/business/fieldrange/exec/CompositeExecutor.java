/*
 * Evaluates a list of child executors against one context and joins their outputs. execute
 * concatenates the string forms of all non-null results, then converts the joined text to the
 * context's data type when one is set. executeAsSet gathers the raw results into a set and
 * flattens lists. The child list is fixed at construction and is shared with callers through
 * getExecutors.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/**
 * 复合表达式执行器
 * <p>
 * 处理多个分段的组合执行，包括加号拼接的场景
 * </p>
 */
public class CompositeExecutor implements ExpressionExecutor {

    private final List<ExpressionExecutor> executors;

    public CompositeExecutor(List<ExpressionExecutor> executors) {
        // A null list becomes empty, so execute returns an empty string instead of failing.
        this.executors = executors != null ? executors : new ArrayList<>();
    }

    @Override
    public Object execute(ExpressionContext ctx) {
        if (executors.isEmpty()) {
            return "";
        }

        // A single child's result is returned as is, with no joining or type conversion here.
        if (executors.size() == 1) {
            return executors.get(0).execute(ctx);
        }

        // 多个分段：按顺序执行所有执行器，结果拼接为字符串
        StringBuilder sb = new StringBuilder();
        for (ExpressionExecutor executor : executors) {
            Object result = executor.execute(ctx);
            if (result != null) {
                // Each result is appended through its toString form; example: results "AB" and 12
                // join to "AB12" before any conversion.
                sb.append(result);
            }
        }

        String combined = sb.toString();
        // 根据目标类型返回
        BizModelErDataTypeEnum dataType = ctx != null ? ctx.getDataType() : null;
        if (dataType != null) {
            return TypeConverter.convert(combined, dataType);
        }
        return combined;
    }

    /**
     * 执行并返回 Set 类型结果，List 结果会被展开
     *
     * @param ctx 表达式上下文
     * @return 值集合
     */
    public Set<Object> executeAsSet(ExpressionContext ctx) {
        // A HashSet drops duplicates and keeps no order; results are not type-converted here.
        Set<Object> resultSet = new HashSet<>();

        for (ExpressionExecutor executor : executors) {
            Object result = executor.execute(ctx);
            if (result instanceof List) {
                resultSet.addAll((List<?>) result);
            } else if (result != null) {
                resultSet.add(result);
            }
        }

        return resultSet;
    }

    /**
     * 获取所有执行器
     */
    public List<ExpressionExecutor> getExecutors() {
        return executors;
    }

    @Override
    public String toString() {
        return "CompositeExecutor{" +
                "executorCount=" + executors.size() +
                '}';
    }
}
