/*
 * Replaces each literal occurrence of the second argument in the first with the third.
 * String.valueOf turns each argument into text, so a null argument becomes "null". Fewer than
 * three arguments raise a localized IllegalArgumentException, and any extra arguments are ignored.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.fieldrange.exec.func.IFunction;

/**
 * String.replace字符串替换函数
 */
public class StringReplaceFunction implements IFunction {
    @Override
    public String getName() {
        return "String.replace";
    }
    
    @Override
    public Object execute(List<Object> args) {
        if (args.size() < 3) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("String.replace 需要 3 个参数：text, target, replacement", "StringReplaceFunction_1", "epm-epml-business"));
        }
        String text = String.valueOf(args.get(0));
        String target = String.valueOf(args.get(1));
        String replacement = String.valueOf(args.get(2));
        // The match is literal, not a regex, so replacing "." with "-" in "a.b.c" gives "a-b-c".
        return text.replace(target, replacement);
    }
    
    @Override
    public int getArgCount() {
        return 3;
    }
}
