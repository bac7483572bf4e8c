/*
 * Resolves a parameter reference to a value from the context's parameter-member map, keyed by
 * paramName. ExpressionValidator reads the name back through getParamName to check it against the
 * binding list.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class ParamExecutor implements ExpressionExecutor {
    private final String paramName;

    public ParamExecutor(String paramName) {
        this.paramName = paramName;
    }

    @Override
    public Object execute(ExpressionContext ctx) {
        // A null context, a null map, a missing key and an empty list all end in the same message.
        Map<String, List<String>> paramMembers = ctx != null ? ctx.getParamMembers() : null;
        if (paramMembers == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数 [%s] 在运行时上下文中无对应值", "ParamExecutor_1", "epm-epml-business", new Object[0]), paramName));
        }
        List<String> values = paramMembers.get(paramName);
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数 [%s] 在运行时上下文中无对应值", "ParamExecutor_1", "epm-epml-business", new Object[0]), paramName));
        }
        // Only the first member is used: ["A", "B"] yields "A".
        return values.get(0);
    }

    public String getParamName() {
        return paramName;
    }

    @Override
    public String toString() {
        return "ParamExecutor{" +
               "paramName='" + paramName + '\'' +
               '}';
    }
}
