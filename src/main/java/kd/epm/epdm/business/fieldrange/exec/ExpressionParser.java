/*
 * Turns a formula string into a tree of executors in two passes. splitSegments walks the
 * characters, tracking parenthesis depth and quote state, and cuts out parameters, pluses and
 * constant text. mergeConstantSegments then joins runs of constant text and has extractFunctions
 * cut function calls out of them. createExecutor maps each segment to an executor. Function
 * arguments go back through parse by way of parseFunction and parseArgs, which gives the recursion
 * for nested calls. All methods are static and keep no state between calls.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 表达式解析器 —— 将公式字符串解析为执行器树（Executor Tree）。
 * <p>
 * 执行器树的节点类型：
 * <ul>
 *   <li>{@link CompositeExecutor} — 拆分加号（{@code +}）后拼接多个子执行器，只有一个分段时返回单一执行器</li>
 *   <li>{@link ParamExecutor} — 参数引用 {@code <P1>}</li>
 *   <li>{@link FunctionExecutor} — 函数调用 {@code String.xxx(...)} / {@code Math.xxx(...)}</li>
 *   <li>{@link ConstantExecutor} — 字面常量</li>
 * </ul>
 * </p>
 * <p>
 * 解析流程：
 * <ol>
 *   <li>按括号深度 + 引号状态扫描原始字符串，切分为多个 {@link Segment}（PARAM / CONSTANT / PLUS）</li>
 *   <li>合并相邻常量分段，从中提取 FUNCTION 分段，并移除 PLUS 分段</li>
 *   <li>每个 {@link Segment} 通过 {@link #createExecutor(Segment, List)} 转换为对应 Executor：</li>
 *   <ul>
 *     <li>{@code PARAM} → {@link ParamExecutor}</li>
 *     <li>{@code FUNCTION} → {@link FunctionExecutor}（递归解析嵌套参数）</li>
 *     <li>{@code CONSTANT} → 带引号的文本去引号后为 {@link ConstantExecutor}，数字为 {@link ConstantExecutor}，
 *         其余为 {@link ParamExecutor}</li>
 *   </ul>
 *   <li>存在多个分段时生成 {@link CompositeExecutor}</li>
 * </ol>
 * </p>
 * <p>
 * 例如 {@code String.sub(String.replace(<P1>,13,4),0,4)+<P2>} 解析为：
 * <pre>
 *     CompositeExecutor（拼接 2 个 Executor）
 *     ├─ [0] FunctionExecutor("String.sub", args=[
 *     │       FunctionExecutor("String.replace", args=[ParamExecutor("P1"), "13", "4"]),
 *     │       "0", "4"
 *     │   ])
 *     └─ [1] ParamExecutor("P2")
 * </pre>
 * </p>
 * <p>
 * 函数识别逻辑：前缀匹配 {@code String.sub}、{@code String.replace} 等 6 个支持的函数名。
 * </p>
 *
 * @see Segment
 * @see SegmentType
 */
public class ExpressionParser {

    /** 支持的函数名前缀 */
    private static final List<String> FUNCTION_PREFIXES = Collections.unmodifiableList(
            Arrays.asList("String.sub", "String.replace", "Math.max", "Math.min", "Math.abs", "Math.round"));

    /**
     * 从公式字符串解析执行器树。
     *
     * @param expression 公式字符串
     * @return 根级别的执行器（可能是单个执行器或 CompositeExecutor）
     */
    public static ExpressionExecutor parse(String expression) {
        // Delegates with a null parameter-code list.
        return parse(expression, null);
    }

    /**
     * 从公式字符串解析执行器树（带参数编码信息）。
     *
     * @param expression  公式字符串
     * @param paramNumbers 参数编码有序列表，可为 null
     * @return 根级别的执行器（可能是单个执行器或 CompositeExecutor）
     */
    public static ExpressionExecutor parse(String expression, List<String> paramNumbers) {
        // Null, empty or whitespace-only input yields a ConstantExecutor over empty text.
        if (StringUtils.isBlank(expression)) {
            return new ConstantExecutor("");
        }

        // 1. 按加号切分为多个分段（保持括号内内容不变）
        List<Segment> segments = splitSegments(expression);

        // One segment needs no CompositeExecutor, so its executor's raw result, a list for
        // instance, reaches the caller without joining.
        if (segments.size() == 1) {
            // 单一段落：直接创建对应 Executor
            return createExecutor(segments.get(0), paramNumbers);
        }

        // 2. 多个段落：创建复合执行器（运行时做类型转换）
        List<ExpressionExecutor> executors = new ArrayList<>(segments.size());
        for (Segment segment : segments) {
            executors.add(createExecutor(segment, paramNumbers));
        }
        // Example: "<P1>+\"a+b\"" splits into PARAM "<P1>", PLUS and CONSTANT "\"a+b\"", and after
        // PLUS removal it becomes a composite of ParamExecutor("P1") and ConstantExecutor("a+b").
        return new CompositeExecutor(executors);
    }

    /**
     * 按括号深度 + 引号状态切分表达式，被 {@code "..."} 包裹的加号不拆分。
     * 识别 {@code <P1>} 参数引用、{@code String.xxx()} 函数调用、Constant 常量。
     */
    private static List<Segment> splitSegments(String expression) {
        List<Segment> segments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Each branch advances i itself, since a parameter jumps straight past its '>'.
        int i = 0;
        int parenDepth = 0;
        boolean inDoubleQuote = false;

        while (i < expression.length()) {
            char c = expression.charAt(i);

            // ---- 进入 / 退出双引号 ----
            if (inDoubleQuote) {
                // Inside quotes every character, including '+', '<' and spaces, is copied
                // unchanged until the closing quote.
                if (c == '"') {
                    inDoubleQuote = false;
                }
                current.append(c);
                i++;
                continue;
            }
            if (c == '"') {
                inDoubleQuote = true;
                current.append(c);
                i++;
                continue;
            }

            // ---- 跳过空白（括号外） ----
            if (Character.isWhitespace(c) && parenDepth == 0) {
                i++;
                continue;
            }

            // ---- 参数引用 <Pn> ----
            if (c == '<' && parenDepth == 0) {
                // Text gathered so far is flushed as a constant before the parameter, so segment
                // order matches the source.
                if (current.length() > 0) {
                    segments.add(new Segment(SegmentType.CONSTANT, current.toString()));
                    current.setLength(0);
                }
                int close = expression.indexOf('>', i);
                // Without a later '>', the '<' is kept as ordinary text and starts a new constant,
                // which merging later joins to the one just flushed; "ab<c" ends as the constant
                // "ab<c".
                if (close == -1) {
                    current.append(c);
                    i++;
                    continue;
                }
                String paramRef = expression.substring(i, close + 1);
                segments.add(new Segment(SegmentType.PARAM, paramRef));
                // The reference keeps its angle brackets, e.g. "<P1>", which createExecutor
                // strips.
                i = close + 1;
                continue;
            }

            // ---- 括号深度 ----
            if (c == '(') {
                // Parentheses change the depth and then fall through to be appended, so function
                // text keeps them; an unmatched ')' takes depth below zero, after which no '+'
                // splits and no '<' starts a parameter.
                parenDepth++;
            } else if (c == ')') {
                parenDepth--;
            }
            // ---- 加号（括号外、引号外） ----
            else if (c == '+' && parenDepth == 0) {
                // A top-level '+' ends the current constant and leaves a PLUS marker; leading or
                // repeated pluses add markers but no empty constants.
                if (current.length() > 0) {
                    segments.add(new Segment(SegmentType.CONSTANT, current.toString()));
                    current.setLength(0);
                }
                segments.add(new Segment(SegmentType.PLUS, "+"));
                i++;
                continue;
            }

            current.append(c);
            i++;
        }

        // 将剩余的常量段落添加到 segments
        if (current.length() > 0) {
            // Text after the last '+' or parameter becomes the final constant.
            segments.add(new Segment(SegmentType.CONSTANT, current.toString()));
        }

        // 合并相邻的常量段落，并移除 PLUS 段落
        return mergeConstantSegments(segments);
    }

    /**
     * 合并相邻的常量段落并提取其中的函数，同时移除 PLUS 段（CompositeExecutor 处理 + 逻辑）
     */
    private static List<Segment> mergeConstantSegments(List<Segment> segments) {
        List<Segment> merged = new ArrayList<>();
        StringBuilder constantBuf = new StringBuilder();

        for (Segment seg : segments) {
            // Consecutive CONSTANT segments are concatenated before function extraction, so text
            // split by an unmatched '<' is examined as one string.
            if (seg.type == SegmentType.CONSTANT) {
                constantBuf.append(seg.text);
            } else {
                // 非常量段落：先flush常量段落（可能包含函数），再添加当前段落
                if (constantBuf.length() > 0) {
                    // 对常量内容进行函数提取
                    List<Segment> funcSegments = extractFunctions(constantBuf.toString());
                    merged.addAll(funcSegments);
                    constantBuf.setLength(0);
                }
                // PLUS 段落可以被移除（CompositeExecutor 会处理拼接）
                if (seg.type != SegmentType.PLUS) {
                    // PLUS markers are dropped here, so "a++b" yields just two segments and the
                    // joining is left to CompositeExecutor.
                    merged.add(seg);
                }
            }
        }

        // flush剩余常量段落
        if (constantBuf.length() > 0) {
            // Constant text at the end of the list is flushed the same way.
            List<Segment> funcSegments = extractFunctions(constantBuf.toString());
            merged.addAll(funcSegments);
        }

        return merged;
    }

    /**
     * 从常量文本中提取函数调用，返回 Segment 列表。
     * 例如: "abcdefg" → CONSTANT["abcdefg"]
     * "String.replace(Math.max(String.sub(<P1>,1,4),Math.min(<P2>,<P3>)))" → FUNCTION["String.replace(...)"]
     * "String.sub(<P1>,0,4)常量文本" → FUNCTION["String.sub(<P1>,0,4)"] + CONSTANT["常量文本"]
     * "常量文本String.sub(<P1>,0,4)更多" → CONSTANT["常量文本"] + FUNCTION["String.sub(<P1>,0,4)"] + CONSTANT["更多"]
     */
    private static List<Segment> extractFunctions(String text) {
        List<Segment> result = new ArrayList<>();
        int i = 0;

        while (i < text.length()) {
            // Detection is by name prefix only, and the characters before the name are not
            // checked; "xMath.abs(1)" yields CONSTANT "x" followed by a FUNCTION.
            String matchedFunc = matchFunctionPrefix(text, i);

            if (matchedFunc != null) {
                // 找到一个函数调用开始
                int funcStart = i;
                i += matchedFunc.length();
                // 跳过函数名后的空白字符
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }

                if (i < text.length() && text.charAt(i) == '(') {
                    // 找到匹配的闭合括号
                    int funcEnd = findMatchingParen(text, i);
                    if (funcEnd != -1) {
                        // 创建 FUNCTION 段落，保留参数部分
                        String funcExpr = text.substring(funcStart, funcEnd + 1);
                        result.add(new Segment(SegmentType.FUNCTION, funcExpr));
                        i = funcEnd + 1;
                        continue;
                    }
                }
                // 不是有效的函数调用：从函数名起到下一个函数前作为常量
                i = funcStart + 1;
                int nextFunc = findNextFunctionStart(text, i);
                if (nextFunc == -1) {
                    result.add(new Segment(SegmentType.CONSTANT, text.substring(funcStart)));
                    return result;
                }
                result.add(new Segment(SegmentType.CONSTANT, text.substring(funcStart, nextFunc)));
                i = nextFunc;
            } else {
                // 当前位置不是函数，查找下一个函数的位置
                int nextFunc = findNextFunctionStart(text, i);
                if (nextFunc == -1) {
                    result.add(new Segment(SegmentType.CONSTANT, text.substring(i)));
                    break;
                }
                result.add(new Segment(SegmentType.CONSTANT, text.substring(i, nextFunc)));
                i = nextFunc;
            }
        }

        return result;
    }

    /**
     * 查找下一个函数名的起始位置
     */
    private static int findNextFunctionStart(String text, int start) {
        // Checks every position outside quoted text against all six prefixes, so the cost grows
        // with text length times prefix count.
        boolean inDoubleQuote = false;
        for (int i = start; i < text.length(); i++) {
            if (text.charAt(i) == '"') {
                inDoubleQuote = !inDoubleQuote;
            }
            String matched = inDoubleQuote ? null : matchFunctionPrefix(text, i);
            if (matched != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 匹配函数名前缀：String.xxx / Math.xxx
     */
    private static String matchFunctionPrefix(String text, int pos) {
        for (String prefix : FUNCTION_PREFIXES) {
            // Prefixes are tried in list order and the first hit is returned; a match needs only a
            // prefix, so "Math.maximum" also matches "Math.max".
            if (text.startsWith(prefix, pos)) {
                return prefix;
            }
        }
        return null;
    }

    /**
     * 查找匹配的闭合括号（处理嵌套）
     */
    private static int findMatchingParen(String text, int openPos) {
        int depth = 0;
        boolean inDoubleQuote = false;
        // Scanning starts on the opening '(' itself, so depth becomes 1 at once and the ')' that
        // brings it back to 0 is the match; for "f(a,(b))" with openPos on the first '(', the last
        // ')' is returned.
        for (int i = openPos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                inDoubleQuote = !inDoubleQuote;
            } else if (c == '(' && !inDoubleQuote) {
                depth++;
            } else if (c == ')' && !inDoubleQuote) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        // Unbalanced input gives -1, and extractFunctions then treats the name as constant text.
        return -1;
    }

    /**
     * 根据 Segment 类型创建对应的 Executor。
     * <p>
     * 常量文本：带引号的去引号后创建 {@link ConstantExecutor}，数字创建 {@link ConstantExecutor}，
     * 其余创建 {@link ParamExecutor}。
     * </p>
     */
    private static ExpressionExecutor createExecutor(Segment segment, List<String> paramNumbers) {
        switch (segment.type) {
            case PARAM:
                // Drops the first and last characters, turning "<P1>" into "P1".
                String paramName = segment.text.substring(1, segment.text.length() - 1);
                return new ParamExecutor(paramName);

            case FUNCTION:
                return parseFunction(segment.text, paramNumbers);

            case CONSTANT:
            default:
                // 去除引号（如 "常量" → 常量），但数字不需要引号
                String text = segment.text.trim();
                // The length check keeps a lone '"' from counting as quoted text; that quote is
                // not a number either, so it becomes a ParamExecutor named by the quote.
                if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
                    return new ConstantExecutor(text.substring(1, text.length() - 1));
                }
                // 不带引号的纯数字：解析为 ConstantExecutor
                if (NumberUtil.isNumber(text)) {
                    // Numeric text stays a string here; conversion happens only at execution, when
                    // the context gives a data type.
                    return new ConstantExecutor(text);
                }
                // 不带引号的非数字：作为参数引用
                return new ParamExecutor(text);
        }
    }

    /**
     * 解析函数调用，递归解析嵌套参数
     * 例如: String.replace(Math.max(String.sub(<P1>,1,4),Math.min(<P2>,<P3>)))
     */
    private static FunctionExecutor parseFunction(String funcExpr, List<String> paramNumbers) {
        // 找到左括号位置
        int parenIndex = funcExpr.indexOf('(');
        if (parenIndex == -1) {
            return new FunctionExecutor(funcExpr, new ArrayList<>());
        }

        // The name is the trimmed text before the first '(', and the final character is dropped
        // from the argument text as the matching ')'; "Math.max (1,2)" gives "Math.max" and "1,2".
        String funcName = funcExpr.substring(0, parenIndex).trim();
        // 截取括号内的参数部分（不含闭合的右括号）
        String argsStr = funcExpr.substring(parenIndex + 1, funcExpr.length() - 1);

        // 递归解析参数列表，保留嵌套结构
        List<ExpressionExecutor> argExecutors = parseArgs(argsStr, paramNumbers);

        // Example: "String.sub(String.replace(<P1>,13,4),0,4)" gives the name "String.sub" and the
        // argument text "String.replace(<P1>,13,4),0,4", which parseArgs splits into three
        // arguments.
        return new FunctionExecutor(funcName, argExecutors);
    }

    /**
     * 解析函数参数列表：按最外层逗号拆分，每个参数去除首尾空白后递归解析
     */
    private static List<ExpressionExecutor> parseArgs(String argsStr, List<String> paramNumbers) {
        List<ExpressionExecutor> args = new ArrayList<>();
        // Blank argument text, as in "Math.abs()", yields an empty argument list.
        if (StringUtils.isBlank(argsStr)) {
            return args;
        }

        // Commas split only at depth 0 and outside quotes, so a quoted argument stays whole.
        int depth = 0;
        boolean inDoubleQuote = false;
        StringBuilder current = new StringBuilder();

        for (int i = 0; i < argsStr.length(); i++) {
            char c = argsStr.charAt(i);
            // Quotes are kept in the argument text so that the recursive parse can strip them and
            // keep the value a constant.
            if (c == '"') {
                inDoubleQuote = !inDoubleQuote;
                current.append(c);
            } else if (c == '(' && !inDoubleQuote) {
                depth++;
                current.append(c);
            } else if (c == ')' && !inDoubleQuote) {
                depth--;
                current.append(c);
            } else if (c == ',' && depth == 0 && !inDoubleQuote) {
                // 参数分隔符，递归解析当前参数
                args.add(parse(current.toString().trim(), paramNumbers));
                current.setLength(0);
            } else {
                current.append(c);
            }
        }

        // 最后一个参数
        if (current.length() > 0) {
            // A trailing comma leaves no text here, so no final argument is added; "a," yields one
            // argument.
            args.add(parse(current.toString().trim(), paramNumbers));
        }

        return args;
    }

    /**
     * 分段类型
     */
    private enum SegmentType {
        /**
         * PLUS exists only between splitSegments and mergeConstantSegments; FUNCTION segments are
         * created only by extractFunctions.
         */
        PARAM,      // <Pn>
        FUNCTION,   // String.xxx(...)
        CONSTANT,   // 普通常量文本
        PLUS        // + 运算符
    }

    /**
     * 分段
     */
    private static class Segment {
        /**
         * The text is kept raw, with angle brackets and quotes, and is interpreted only by
         * createExecutor.
         */
        final SegmentType type;
        final String text;

        Segment(SegmentType type, String text) {
            this.type = type;
            this.text = text;
        }
    }
}
