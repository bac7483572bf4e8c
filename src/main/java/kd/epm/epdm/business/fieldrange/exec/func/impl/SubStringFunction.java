/*
 * Cuts a substring out of the first argument by optional start and end character positions; if
 * that argument is a list, its first element is used. Text alone comes back whole, text with a
 * start returns the tail, and text with a start and an end returns the range from start up to but
 * not including end. Bad positions raise a localized IllegalArgumentException.
 */
package kd.epm.epdm.business.fieldrange.exec.func.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epdm.business.fieldrange.exec.func.IFunction;

/**
 * String.sub字符串截取函数
 */
public class SubStringFunction implements IFunction {
    @Override
    public String getName() {
        return "String.sub";
    }
    
    @Override
    public Object execute(List<Object> args) {
        if (args.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("String.sub 至少需要 1 个参数", "SubStringFunction_1", "epm-epml-business"));
        }
        Object textObj = args.get(0);
        // Only the first element of a list is used, and an empty list is rejected rather than
        // treated as empty text.
        if (textObj instanceof List) {
            List<?> textList = (List<?>) textObj;
            if (textList.isEmpty()) {
                throw new IllegalArgumentException(ResManager.loadKDString("String.sub 第一个参数列表不能为空", "SubStringFunction_4", "epm-epml-business"));
            }
            textObj = textList.get(0);
        }
        String text = String.valueOf(textObj);
        if (args.size() == 1) {
            // 只有字符串，返回整个字符串
            return text;
        }
        int start = parseInt(args.get(1));
        // A start equal to the length is allowed and yields an empty string, e.g. "abc" with start
        // 3.
        if (start < 0 || start > text.length()) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("String.sub start=%1$s 超出有效范围 [0, %2$s]", "SubStringFunction_2", "epm-epml-business"), start, text.length()));
        }
        if (args.size() == 2) {
            // 只有start参数，从start到末尾
            return text.substring(start);
        }
        int end = parseInt(args.get(2));
        // -1 is mapped to the length before the negative check, so only other negatives fail;
        // "hello", 1, -1 gives "ello".
        if (end == -1) {
            end = text.length();
        }
        if (end < 0) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("String.sub end=%s 不合法，负数只允许使用 -1 表示截取到末尾", "SubStringFunction_3", "epm-epml-business"), end));
        }
        // An end past the length is clamped instead of rejected: "abc", 0, 10 gives "abc".
        if (end > text.length()) {
            end = text.length();
        }
        if (end < start) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("String.sub end=%1$s 不能小于 start=%2$s", "SubStringFunction_5", "epm-epml-business"), end, start));
        }
        return text.substring(start, end);
    }
    
    @Override
    public int getArgCount() {
        return -1; // 可变参数
    }
    
    /**
     * Numbers are truncated by intValue, so 2.9 becomes 2; anything else is parsed from its text,
     * and non-numeric text throws NumberFormatException.
     */
    private int parseInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return Integer.parseInt(String.valueOf(obj));
    }
}
