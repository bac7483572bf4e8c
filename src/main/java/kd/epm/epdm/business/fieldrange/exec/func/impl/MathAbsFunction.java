/*
 * Returns the absolute value of the first argument as a BigDecimal, converted with the inherited
 * toBigDecimal; any further arguments are ignored, and an empty list raises a localized
 * IllegalArgumentException.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Math.abs数学绝对值函数
 */
public class MathAbsFunction extends AbstractMathFunction {
    @Override
    public String getName() {
        return "Math.abs";
    }
    
    @Override
    public Object execute(List<Object> args) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("Math.abs 需要 1 个参数", "MathAbsFunction_1", "epm-epml-business"));
        }
        BigDecimal value = toBigDecimal(args.get(0));
        return value.abs();
    }
    
    @Override
    public int getArgCount() {
        return 1;
    }
}
