/*
 * Catalogue of the functions offered by the query designer. Each function holds a category, its
 * parameter types, a return type and four help texts: what it does, usage, parameters and returns,
 * and an example. The fixed localized headings (getFunc, getUse and so on) pair with the
 * per-function remarks. invokeBy lets a caller fetch any of these by getter name. search, exists
 * and inString look functions up by name: by substring, by exact name, or inside generated field
 * names.
 */
package kd.epm.epdm.common.enums;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 查询设计器支持的函数：分类、参数类型、返回类型及帮助说明
 */
public enum EpdmQueryFuncsEnum {
    /**
     * The constructor arguments are, in order: category, comma-separated parameter types, return
     * type, description, usage, parameter help, return help and example. The help texts are passed
     * as plain strings and are not looked up through resources.
     */
    LOWER(FuncCategory.STRING, "varchar", ReturnType.VARCHAR, "将文本转换为小写。", "LOWER(str)",
            "str：文本字段。", "文本。", "LOWER('ABC') 返回 abc"),
    TRIM(FuncCategory.STRING, "varchar", ReturnType.VARCHAR, "去掉文本首尾的空格。", "TRIM(str)",
            "str：文本字段。", "文本。", "TRIM(' abc ') 返回 abc"),
    UPPER(FuncCategory.STRING, "varchar", ReturnType.VARCHAR, "将文本转换为大写。", "UPPER(str)",
            "str：文本字段。", "文本。", "UPPER('abc') 返回 ABC"),
    /**
     * An empty parameter type string marks a function that takes no parameters. IF also uses an
     * empty string even though its usage shows three arguments.
     */
    NOW(FuncCategory.DATE, "", ReturnType.DATETIME, "返回当前日期时间。", "NOW()",
            "无。", "日期时间。", "NOW() 返回 2024-01-01 12:00:00"),
    ABS(FuncCategory.MATH, "number", ReturnType.NUMBER, "返回数值的绝对值。", "ABS(number)",
            "number：数值字段。", "数值。", "ABS(-1.5) 返回 1.5"),
    ROUND(FuncCategory.MATH, "number,number", ReturnType.NUMBER, "按指定小数位数四舍五入。", "ROUND(number, [digits])",
            "number：数值字段；digits：保留的小数位数，默认0。", "数值。", "ROUND(3.146, 2) 返回 3.15"),
    COLASMD(FuncCategory.OTHER, "varchar", ReturnType.VARCHAR, "将多个字段的值拼接为一个维度成员编码。", "COLASMD(str1+str2)",
            "str1、str2：文本字段，用+连接。", "文本。", "COLASMD(org+account) 返回 org与account拼接的值"),
    IF(FuncCategory.LOGIC, "", ReturnType.VARCHAR, "条件成立时返回第一个值，否则返回第二个值。", "IF(condition, value1, value2)",
            "condition：条件；value1：条件成立时的值；value2：条件不成立时的值。", "value1或value2。", "IF(amount>0, 'Y', 'N')"),
    ISHIERARCHY(FuncCategory.LOGIC, "varchar,varchar", ReturnType.BOOLEAN, "判断字段的成员是否为指定成员或其下级。",
            "ISHIERARCHY(str, member)", "str：维度字段；member：成员编码。", "布尔值。", "ISHIERARCHY(account, '1001')");

    private final FuncCategory category;
    private final String paramTypes;
    private final ReturnType rType;
    private final String funcRemark;
    private final String useRemark;
    private final String paramsRemark;
    private final String returnsRemark;
    private final String exampleRemark;

    EpdmQueryFuncsEnum(FuncCategory category, String paramTypes, ReturnType rType, String funcRemark, String useRemark,
                       String paramsRemark, String returnsRemark, String exampleRemark) {
        this.category = category;
        this.paramTypes = paramTypes;
        this.rType = rType;
        this.funcRemark = funcRemark;
        this.useRemark = useRemark;
        this.paramsRemark = paramsRemark;
        this.returnsRemark = returnsRemark;
        this.exampleRemark = exampleRemark;
    }

    public FuncCategory getCategory() {
        return category;
    }

    /** 参数类型，逗号分隔，空表示无参数 */
    public String getParamTypes() {
        return paramTypes;
    }

    /**
     * The getter name is spelled getrType. invokeBy callers must use that exact spelling.
     */
    public ReturnType getrType() {
        return rType;
    }

    /**
     * The same localized heading is returned for every constant. Only the paired remark getters
     * differ per function.
     */
    public String getFunc() {
        return ResManager.loadKDString("函数", "EpdmQueryFuncsEnum_func", "epm-epml-common");
    }

    public String getFuncRemark() {
        // Prefixes the constant name, so ABS gives "ABS：" followed by its description.
        return name() + "：" + funcRemark;
    }

    public String getUse() {
        return ResManager.loadKDString("用法", "EpdmQueryFuncsEnum_use", "epm-epml-common");
    }

    public String getUseRemark() {
        return useRemark;
    }

    public String getParams() {
        return ResManager.loadKDString("参数", "EpdmQueryFuncsEnum_params", "epm-epml-common");
    }

    public String getParamsRemark() {
        return paramsRemark;
    }

    public String getReturns() {
        return ResManager.loadKDString("返回值", "EpdmQueryFuncsEnum_returns", "epm-epml-common");
    }

    public String getReturnsRemark() {
        return returnsRemark;
    }

    public String getExample() {
        return ResManager.loadKDString("示例", "EpdmQueryFuncsEnum_example", "epm-epml-common");
    }

    public String getExampleRemark() {
        return exampleRemark;
    }

    /**
     * 按无参getter名取文本
     */
    public String invokeBy(String getter) {
        try {
            // Reflection only finds public methods with no parameters. For example,
            // invokeBy("getExampleRemark") on ROUND returns its example text, and a null result
            // becomes an empty string.
            Object value = getClass().getMethod(getter).invoke(this);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException e) {
            // A missing or failing getter is reported as IllegalArgumentException, with the getter
            // name as its message.
            throw new IllegalArgumentException(getter, e);
        }
    }

    /**
     * 函数名包含匹配文本（不区分大小写）的函数
     */
    public static List<EpdmQueryFuncsEnum> search(String match) {
        // The match text is uppercased to compare with constant names. A null or empty match is
        // contained in every name, so every function is returned. For example, "ro" matches only
        // ROUND, and "low" matches only LOWER.
        String m = match == null ? "" : match.toUpperCase(Locale.ROOT);
        List<EpdmQueryFuncsEnum> list = new ArrayList<>(values().length);
        for (EpdmQueryFuncsEnum e : values()) {
            if (e.name().contains(m)) {
                list.add(e);
            }
        }
        return list;
    }

    public static boolean exists(String name) {
        for (EpdmQueryFuncsEnum e : values()) {
            // Unlike search, this check is exact and case-sensitive, so "round" gives false.
            if (e.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为函数生成的字段名（f_函数名...）
     */
    public static boolean inString(String text) {
        if (text == null) {
            return false;
        }
        String t = text.toUpperCase(Locale.ROOT);
        for (EpdmQueryFuncsEnum e : values()) {
            // Checks for "F_" plus a function name anywhere in the text, ignoring case. For
            // example, "f_round_1" contains "F_ROUND" and gives true. Any longer text that embeds
            // such a fragment also matches.
            if (t.contains("F_" + e.name())) {
                return true;
            }
        }
        return false;
    }

    public enum ReturnType {
        VARCHAR, NUMBER, DATETIME, BOOLEAN
    }

    public enum FuncCategory {
        STRING("string", "文本函数"),
        MATH("math", "数学函数"),
        DATE("date", "日期函数"),
        LOGIC("logic", "逻辑函数"),
        OTHER("other", "其他函数");

        private final String code;
        private final String displayName;

        FuncCategory(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        public String getCode() {
            return code;
        }

        public String getDisplayName() {
            // The resource key uses the category code, for example "EpdmQueryFuncsEnum_math".
            return ResManager.loadKDString(displayName, "EpdmQueryFuncsEnum_" + code, "epm-epml-common");
        }
    }
}
