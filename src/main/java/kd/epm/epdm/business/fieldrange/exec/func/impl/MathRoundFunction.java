/*
 * Rounds the first argument, converted with the inherited toBigDecimal, to a number of decimal
 * places taken from an optional second argument, defaulting to zero; an empty list raises a
 * localized IllegalArgumentException.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Math.round数学四舍五入函数
 */
public class MathRoundFunction extends AbstractMathFunction {
    @Override
    public String getName() {
        return "Math.round";
    }
    
    @Override
    public Object execute(List<Object> args) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("Math.round 至少需要 1 个参数", "MathRoundFunction_1", "epm-epml-business"));
        }
        BigDecimal value = toBigDecimal(args.get(0));
        int decimals = 0;
        if (args.size() > 1) {
            decimals = parseInt(args.get(1));
        }
        // HALF_UP rounds ties away from zero, so 2.345 with 2 places gives 2.35 and -2.5 with 0
        // places gives -3.
        return value.setScale(decimals, RoundingMode.HALF_UP);
    }
    
    @Override
    public int getArgCount() {
        return -1;      // -1 表示 1 或 2 个参数
    }
}
