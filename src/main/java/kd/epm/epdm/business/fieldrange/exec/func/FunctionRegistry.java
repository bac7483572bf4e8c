/*
 * Holds the built-in functions in a static map keyed by each function's getName. The map is filled
 * once in the static initializer. ExpressionValidator reads it for argument counts and
 * FunctionExecutor for running calls.
 */
package kd.epm.epdm.business.fieldrange.exec.func;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.business.fieldrange.exec.func.impl.MathAbsFunction;
import kd.epm.epdm.business.fieldrange.exec.func.impl.MathMaxFunction;
import kd.epm.epdm.business.fieldrange.exec.func.impl.MathMinFunction;
import kd.epm.epdm.business.fieldrange.exec.func.impl.MathRoundFunction;
import kd.epm.epdm.business.fieldrange.exec.func.impl.StringReplaceFunction;
import kd.epm.epdm.business.fieldrange.exec.func.impl.SubStringFunction;

public class FunctionRegistry {
    private static final Map<String, IFunction> FUNCTIONS = new HashMap<String, IFunction>();

    static {
        register(new SubStringFunction());
        register(new StringReplaceFunction());
        register(new MathMaxFunction());
        register(new MathMinFunction());
        register(new MathAbsFunction());
        register(new MathRoundFunction());
    }

    private static void register(IFunction function) {
        // A second function with the same name replaces the first.
        FUNCTIONS.put(function.getName(), function);
    }

    /**
     * Returns null for an unknown name; both callers turn that into an error.
     */
    public static IFunction getFunction(String name) {
        return FUNCTIONS.get(name);
    }

    public static boolean hasFunction(String name) {
        return FUNCTIONS.containsKey(name);
    }
}
