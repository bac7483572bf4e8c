/*
 * Checks a variable expression before it is run and throws IllegalArgumentException, with a
 * localized message, at the first rule it breaks. validateParam is the only entry point. A blank
 * value fails, and a value that is one whole double-quoted literal passes at once. Any other value
 * goes through the operator check, then the parameter-reference check, which parses it with
 * ExpressionParser and walks the executor tree. If a supported function call appears, bracket
 * balance and each call's argument count against FunctionRegistry are checked last. The bracket,
 * comma and operator scanners toggle a quoted state on every double quote and ignore what lies
 * inside.
 */
package kd.epm.epdm.business.fieldrange.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.fieldrange.exec.func.FunctionRegistry;
import kd.epm.epdm.business.fieldrange.exec.func.IFunction;

/**
 * 公式校验器
 */
public class ExpressionValidator {

    // 数字
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    // 函数识别
    private static final Pattern FUNC_PATTERN = Pattern.compile(
            "(String\\.sub|String\\.replace|Math\\.max|Math\\.min|Math\\.abs|Math\\.round)\\s*\\(");

    /**
     * 校验参数
     */
    public static void validateParam(String value, List<String> paramNumbers) {
        // 准备工作，校验入参合法性
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(ResManager.loadKDString("流程变量不能为空", "ExpressionValidator_1", "epm-epml-business", new Object[0]));
        }

        // The trimmed copy is used only for the quoted-literal test; every later check receives
        // the untrimmed value.
        String trimmed = value.trim();

        // 引号字符串放行
        if (isValidQuotedString(trimmed)) {
            // A full literal skips every other check, so "a-b/c" written inside one pair of quotes
            // is accepted.
            return;
        }

        // 校验减法、乘除、取模运算符
        validateOperators(value);

        // 校验表达式中引用的参数是否都在参数绑定列表中
        validateParamCountInExpression(value, paramNumbers);

        // 如果是函数表达式，额外校验括号和参数个数
        if (containsFunction(value)) {
            // Balance is checked over the whole text first, so an unbalanced expression gets the
            // general bracket message before any per-function message.
            validateFunction(value);
            validateFunctionArgs(value);
        }
    }

    /**
     * The pattern ignores quotes, so a quoted string containing "Math.max(" also counts as a
     * function here.
     */
    private static boolean containsFunction(String value) {
        // 判断表达式中是否包含受支持的函数调用
        return FUNC_PATTERN.matcher(value).find();
    }

    private static void validateFunction(String value) {
        if (!isValidParens(value)) {
            throw new IllegalArgumentException(ResManager.loadKDString("函数表达式格式不正确，请检查括号是否匹配", "ExpressionValidator_2", "epm-epml-business", new Object[0]));
        }
    }

    private static void validateFunctionArgs(String value) {
        // find resumes just after each matched "(", so nested calls are checked too: "Math.max(a,
        // Math.abs(b))" checks max with 2 arguments, then abs with 1.
        Matcher matcher = FUNC_PATTERN.matcher(value);
        while (matcher.find()) {
            String funcName = matcher.group(1);
            // A function name inside quoted text is part of the literal, not a call.
            if (value.substring(0, matcher.start()).chars().filter(ch -> ch == '"').count() % 2 == 1) {
                continue;
            }

            // 找到括号区间
            int openParen = matcher.end() - 1;
            // Because the pattern ends with "(", end() - 1 is that bracket: in "Math.abs(x)" the
            // match ends at 9, openParen is 8 and closeParen is 10.
            int closeParen = findMatchingParen(value, openParen);
            if (closeParen == -1) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("函数 %s 括号不匹配", "ExpressionValidator_3", "epm-epml-business", new Object[0]), funcName));
            }

            // 校验参数个数
            IFunction func = FunctionRegistry.getFunction(funcName);
            // Reached when a name the pattern accepts has no registry entry under exactly that
            // string.
            if (func == null) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的函数 [%s]", "ExpressionValidator_4", "epm-epml-business", new Object[0]), funcName));
            }

            String argsStr = value.substring(openParen + 1, closeParen);
            // Arguments are counted as top-level commas outside quotes plus one. "a, Math.max(b,c)"
            // gives 2, and an empty or blank argument list gives 0.
            int argCount = countArgs(argsStr);

            int expected = func.getArgCount();
            // 负数表示可变参数，不校验
            if (expected >= 0 && argCount != expected) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("函数 %1$s 需要 %2$s 个参数，实际提供了 %3$s 个", "ExpressionValidator_5", "epm-epml-business", new Object[0]), funcName, expected, argCount));
            }
        }
    }

    /**
     * Counts every bracket outside quoted text.
     */
    private static boolean isValidParens(String expression) {
        if (StringUtils.isBlank(expression)) {
            return false;
        }

        int openCount = 0;
        boolean inDoubleQuote = false;
        // A backslash before a quote is not treated as an escape here; every quote toggles the
        // state.
        for (char c : expression.toCharArray()) {
            if (c == '"') {
                inDoubleQuote = !inDoubleQuote;
            } else if (c == '(' && !inDoubleQuote) {
                openCount++;
            } else if (c == ')' && !inDoubleQuote) {
                openCount--;
                // Returning early catches ")(" which would otherwise net to zero and pass.
                if (openCount < 0) {
                    // 遇到右括号却没有左括号
                    return false;
                }
            }
        }
        // 必须全部闭合
        return openCount == 0;
    }

    /**
     * Scanning starts on the opening bracket itself, so depth becomes 1 at once and the index
     * where it returns to 0 is the match. In "Math.max(a,(b))" with openPos 8 this gives 14. The
     * quoted state starts off, so openPos is assumed to be outside quotes. It returns -1 if the
     * text ends first.
     */
    private static int findMatchingParen(String text, int openPos) {
        int depth = 0;
        boolean inDoubleQuote = false;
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
        return -1;
    }

    private static int countArgs(String argsStr) {
        String trimmed = argsStr.trim();
        if (StringUtils.isBlank(trimmed)) {
            return 0;
        }

        // A non-blank list holds at least one argument, and a trailing comma still adds one, so
        // "a," counts as 2.
        int count = 1;
        int depth = 0;
        boolean inDoubleQuote = false;
        for (char c : trimmed.toCharArray()) {
            if (c == '"') {
                inDoubleQuote = !inDoubleQuote;
            } else if (c == '(' && !inDoubleQuote) {
                depth++;
            } else if (c == ')' && !inDoubleQuote) {
                depth--;
            } else if (c == ',' && depth == 0 && !inDoubleQuote) {
                // 只统计最外层逗号
                count++;
            }
        }
        return count;
    }

    /**
     * 解析表达式，逐一校验引用的参数是否在参数绑定列表中，不存在则报错；引号字符串不做校验
     */
    private static void validateParamCountInExpression(String value, List<String> paramNumbers) {
        String trimmed = value.trim();

        // 引号字符串直接跳过
        if (isValidQuotedString(trimmed)) {
            return;
        }

        // 复用 ExpressionParser 提取参数名
        ExpressionExecutor executor = ExpressionParser.parse(value, paramNumbers);
        List<String> paramNames = extractParamNames(executor);
        // distinct keeps first-seen order, so the error names the first unbound parameter in tree
        // order.
        List<String> uniqueParams = paramNames.stream().distinct().collect(Collectors.toList());

        if (!uniqueParams.isEmpty()) {
            // 有参数引用时，逐一校验参数是否在列表中
            for (String paramName : uniqueParams) {
                // With a null or empty binding list every referenced parameter fails.
                if (!CollectionUtils.isEmpty(paramNumbers) && paramNumbers.contains(paramName)) {
                    continue;
                }
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数 [%s] 必须来自参数绑定列表", "ExpressionValidator_7", "epm-epml-business", new Object[0]), paramName));
            }
        } else if (!containsFunction(value)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程变量 [%s] 不是有效的参数名，字符串常量请用双引号包裹", "ExpressionValidator_8", "epm-epml-business", new Object[0]), value));
        }
    }

    /**
     * 递归提取 ExpressionExecutor 树中所有 ParamExecutor 的参数名
     */
    private static List<String> extractParamNames(ExpressionExecutor executor) {
        // Walks depth first, with arguments and children in list order; executors of any other
        // kind add no names.
        List<String> names = new ArrayList<>();
        if (executor instanceof ParamExecutor) {
            names.add(((ParamExecutor) executor).getParamName());
        } else if (executor instanceof FunctionExecutor) {
            for (ExpressionExecutor arg : ((FunctionExecutor) executor).getArgExecutors()) {
                names.addAll(extractParamNames(arg));
            }
        } else if (executor instanceof CompositeExecutor) {
            for (ExpressionExecutor child : ((CompositeExecutor) executor).getExecutors()) {
                names.addAll(extractParamNames(child));
            }
        }
        return names;
    }

    /**
     * True only if the text starts with a quote and the first unescaped quote after it is the last
     * character. So "a\"b" passes, while "a" + "b", two joined literals, fails and goes through
     * the full checks.
     */
    private static boolean isValidQuotedString(String s) {
        if (s.length() < 2 || s.charAt(0) != '"') {
            return false;
        }
        // 找到真正的闭合引号，跳过转义的 \"
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // The character after a backslash is skipped, so a trailing backslash makes the
                // loop end and return false.
                i++; // 跳过被转义的字符
                continue;
            }
            if (c == '"') {
                // 闭合引号必须是最后一个字符
                return i == s.length() - 1;
            }
        }
        return false;
    }

    /**
     * An operator counts only at depth 0 or below and outside quotes. A top-level "-1" is
     * rejected, "Math.abs(-1)" is not, and after a stray ")" the depth goes negative and checking
     * continues.
     */
    private static void validateOperators(String value) {
        // 减法、乘法、除法、取模运算符只允许出现在函数括号内部，表达式级别只能通过+号拼接
        int parenDepth = 0;
        boolean inDoubleQuote = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            // Inside quotes only a closing quote changes state; escapes are not recognised.
            if (inDoubleQuote) {
                if (c == '"') {
                    inDoubleQuote = false;
                }
                continue;
            }
            if (c == '"') {
                inDoubleQuote = true;
                continue;
            }
            if (c == '(') {
                parenDepth++;
                continue;
            }
            if (c == ')') {
                parenDepth--;
                continue;
            }
            // 只在函数外部（parenDepth <= 0）校验禁止的运算符
            if (parenDepth <= 0 && (c == '-' || c == '*' || c == '/' || c == '%')) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程变量中不允许使用运算符 [%s]，只允许使用 + 进行拼接", "ExpressionValidator_9", "epm-epml-business", new Object[0]), c));
            }
        }
    }

}
