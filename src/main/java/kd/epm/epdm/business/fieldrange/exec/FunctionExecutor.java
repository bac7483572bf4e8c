/*
 * Runs one function-call node of the executor tree. Each execute looks up the IFunction by name in
 * FunctionRegistry, evaluates the argument executors in order against the same context, and passes
 * the list of values to the function. ExpressionValidator walks getArgExecutors to collect
 * parameter names.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.fieldrange.exec.func.FunctionRegistry;
import kd.epm.epdm.business.fieldrange.exec.func.IFunction;

public class FunctionExecutor implements ExpressionExecutor {

    private final String functionName;
    private final List<ExpressionExecutor> argExecutors;

    public FunctionExecutor(String functionName, List<ExpressionExecutor> argExecutors) {
        this.functionName = functionName;
        // A null list becomes empty, so execute and toString need no null check; a non-null list
        // is kept as the caller's own reference.
        this.argExecutors = argExecutors != null ? argExecutors : new ArrayList<>();
    }

    @Override
    public Object execute(ExpressionContext ctx) {
        // The lookup happens on each run, and the argument count is not checked here.
        IFunction function = FunctionRegistry.getFunction(functionName);
        if (function == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的函数 [%s]", "FunctionExecutor_1", "epm-epml-business", new Object[0]), functionName));
        }

        List<Object> argValues = new ArrayList<>(argExecutors.size());
        // All arguments are evaluated before the call, so a failing argument, such as an unbound
        // parameter, throws before the function runs.
        for (ExpressionExecutor argExecutor : argExecutors) {
            argValues.add(argExecutor.execute(ctx));
        }

        return function.execute(argValues);
    }

    public String getFunctionName() {
        return functionName;
    }

    public List<ExpressionExecutor> getArgExecutors() {
        return argExecutors;
    }

    @Override
    public String toString() {
        return "FunctionExecutor{" +
               "functionName='" + functionName + '\'' +
               ", argCount=" + argExecutors.size() +
               '}';
    }
}
