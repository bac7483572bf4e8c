/*
 * Base class for math functions that turns loosely typed arguments into numbers: toBigDecimal for
 * values and parseInt for integer arguments.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.fieldrange.exec.func.IFunction;

/**
 * Math函数基类：参数转数值
 */
public abstract class AbstractMathFunction implements IFunction {

    /**
     * A list given as the value is reduced to its first element, as String.sub does.
     */
    protected BigDecimal toBigDecimal(Object obj) {
        // An empty list is not unwrapped. It falls through as the text [] and is rejected as not
        // numeric.
        if (obj instanceof List && !((List<?>) obj).isEmpty()) {
            obj = ((List<?>) obj).get(0);
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            return new BigDecimal(obj.toString());
        }
        try {
            // Anything else, null included, is parsed from its trimmed text. A failure becomes an
            // IllegalArgumentException naming the function and the value.
            return new BigDecimal(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%1$s 的参数 [%2$s] 不是数值", "AbstractMathFunction_1", "epm-epml-business"), getName(), obj));
        }
    }

    protected int parseInt(Object obj) {
        if (obj instanceof Number) {
            // A Number is truncated, e.g. 3.9 gives 3. Text goes through Integer.parseInt, whose
            // NumberFormatException is not wrapped, and lists are not unwrapped here.
            return ((Number) obj).intValue();
        }
        return Integer.parseInt(String.valueOf(obj).trim());
    }
}
