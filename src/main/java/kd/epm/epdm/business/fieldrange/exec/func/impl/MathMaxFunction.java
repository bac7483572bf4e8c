/*
 * Returns the larger of the first two arguments as a BigDecimal, each converted with the inherited
 * toBigDecimal; further arguments are ignored, and fewer than two raise a localized
 * IllegalArgumentException.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Math.max数学最大值函数
 */
public class MathMaxFunction extends AbstractMathFunction {
    @Override
    public String getName() {
        return "Math.max";
    }
    
    @Override
    public Object execute(List<Object> args) {
        if (args.size() < 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("Math.max 需要 2 个参数", "MathMaxFunction_1", "epm-epml-business"));
        }
        BigDecimal a = toBigDecimal(args.get(0));
        BigDecimal b = toBigDecimal(args.get(1));
        // When compareTo finds the values equal, BigDecimal.max returns a, so 2.0 against 2.00
        // yields 2.0.
        return a.max(b);
    }
    
    @Override
    public int getArgCount() {
        return 2;
    }
}
