/*
 * Turns a list of result-filter ranges into a single boolean expression, written in a script
 * syntax that reads fields through a tar. or _tars. prefix. getFilterScriptFromEntity walks the
 * ranges in order, puts each range's brackets around its condition, and joins it to the next range
 * with that range's link. Each comparison is written by one of the public append helpers. These
 * add text to a shared StringBuilder and quote values through escapeScriptStringValue.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.List;

import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;
import kd.epm.epdm.common.enums.CompareTypeEnum;

public class EtlResultFilterHelper {
    
    /** Private constructor to prevent instantiation */
    private EtlResultFilterHelper() {}

    /**
     * Makes a value usable inside a double-quoted script literal. Backslashes are doubled first so
     * that the ones added before quotes are not doubled again: a"b becomes a\"b, a\b becomes a\\b,
     * and null becomes an empty string.
     */
    private static String escapeScriptStringValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * 根据实体获取筛选脚本
     *
     * @param rangeList 参数范围列表
     * @param isBatch   是否为获取脚本为批量脚本
     */
    public static String getFilterScriptFromEntity(List<ResultFilterRange> rangeList, boolean isBatch) {
        if (rangeList == null || rangeList.isEmpty()) {
            return "";
        }
        StringBuilder filterScript = new StringBuilder();
        // link holds the previous range's connector, so the first range gets no operator. A
        // connector other than and or or (case-insensitive) adds nothing.
        String link = "";
        // Batch scripts reference fields through _tars., single-row scripts through tar.
        String prefix = isBatch ? "_tars." : "tar.";
        for (ResultFilterRange range : rangeList) {
            if (link.equalsIgnoreCase("and")) {
                filterScript.append(" && ");
            } else if (link.equalsIgnoreCase("or")) {
                filterScript.append(" || ");
            }
            // Brackets are copied verbatim, so the ranges themselves must balance them.
            String leftBracket = range.getLeftBracket();
            leftBracket = StringUtils.isEmpty(leftBracket) ? "" : leftBracket;
            filterScript.append(leftBracket);
            String field = range.getField();
            String value = range.getValue();
            String dataType = range.getDataType();
            String compare = range.getCompareType();
            // The compare code is resolved to an enum constant, which picks the script operator in
            // the switch below.
            CompareTypeEnum cType = CompareTypeEnum.get(compare);
            switch (cType) {
                case EQ:
                    appendFilterScript(filterScript, prefix, field, value, dataType, "==");
                    break;
                case NEQ:
                    appendFilterScript(filterScript, prefix, field, value, dataType, "!=");
                    break;
                // For example, field amt with value 100 gives tar.amt>100 when the value counts as
                // numeric, otherwise tar.amt>"100".
                case GT:
                    appendFilterScript(filterScript, prefix, field, value, dataType, ">");
                    break;
                case GTE:
                    appendFilterScript(filterScript, prefix, field, value, dataType, ">=");
                    break;
                // LE writes a strict < and LTE writes <=.
                case LE:
                    appendFilterScript(filterScript, prefix, field, value, dataType, "<");
                    break;
                case LTE:
                    appendFilterScript(filterScript, prefix, field, value, dataType, "<=");
                    break;
                case IS_NULL:
                    // 字符类型字段的空值也包含空字符串
                    if ("varchar".equalsIgnoreCase(dataType) || "nvarchar".equalsIgnoreCase(dataType)) {
                        filterScript.append("(").append(prefix).append(field).append(" is null || ").append(prefix).append(field)
                                .append(" == \"\")");
                    } else {
                        filterScript.append(prefix).append(field).append(" is null");
                    }
                    break;
                case IS_NOT_NULL:
                    if ("varchar".equalsIgnoreCase(dataType) || "nvarchar".equalsIgnoreCase(dataType)) {
                        filterScript.append("(").append(prefix).append(field).append(" is not null && ").append(prefix).append(field)
                                .append(" != \"\")");
                    } else {
                        filterScript.append(prefix).append(field).append(" is not null");
                    }
                    break;
                case IN:
                    // NOT_IN reuses the same writer with a leading ! added.
                    appendFilterScriptIn(filterScript, prefix, field, value, true);
                    break;
                case NOT_IN:
                    appendFilterScriptIn(filterScript, prefix, field, value, false);
                    break;
                case CONTAINS:
                    appendFilterScriptContain(filterScript, prefix, field, value, true);
                    break;
                case NOT_CONTAINS:
                    appendFilterScriptContain(filterScript, prefix, field, value, false);
                    break;
                case STARTS_WITH:
                    appendFilterScriptStartWith(filterScript, prefix, field, value, true);
                    break;
                case NOT_STARTS_WITH:
                    appendFilterScriptStartWith(filterScript, prefix, field, value, false);
                    break;
                case ENDS_WITH:
                    appendFilterScriptEndWith(filterScript, prefix, field, value, true);
                    break;
                case NOT_ENDS_WITH:
                    appendFilterScriptEndWith(filterScript, prefix, field, value, false);
                    break;
                // Any other compare type adds no condition, but the range's brackets and link are
                // still written.
                default:
                    break;
            }
            String rightBracket = range.getRightBracket();
            rightBracket = StringUtils.isEmpty(rightBracket) ? "" : rightBracket;
            filterScript.append(rightBracket);
            // An empty link defaults to AND. The last range's link is never used, because no range
            // follows it.
            link = range.getLink();
            link = StringUtils.isEmpty(link) ? "AND" : link;
        }
        return filterScript.toString();
    }

    
    /**
     * Leaves the value unquoted only when likeNumber accepts the type and value together.
     * Otherwise the escaped value is wrapped in double quotes, for example tar.name=="a".
     */
    public static void appendFilterScript(StringBuilder filterScript, String prefix, String field, String value, String valueType, String compare) {
        if (EtlDataViewHelper.likeNumber(valueType, value)) {
            // 数值类型不加引号
            filterScript.append(prefix).append(field).append(compare).append(value);
        } else {
            filterScript.append(prefix).append(field).append(compare).append("\"").append(escapeScriptStringValue(value)).append("\"");
        }
    }

    /**
     * The value is a comma-separated list that the script splits on ','. For example, field code
     * with value A,B gives Collection.contains(String.split("A,B",','), tar.code) followed by a
     * trailing space.
     */
    public static void appendFilterScriptIn(StringBuilder filterScript, String prefix, String field, String value, boolean inFlag) {
        if (!inFlag) {
            filterScript.append("!");
        }
        filterScript.append("Collection.contains(String.split(\"").append(escapeScriptStringValue(value)).append("\",','), ").append(prefix).append(field).append(") ");
    }

    /**
     * Containment is expressed with String.indexOf: a result of 0 or more for CONTAINS, a negative
     * result for NOT_CONTAINS.
     */
    public static void appendFilterScriptContain(StringBuilder filterScript, String prefix, String field, String value, boolean containFlag) {
        if (containFlag) {
            filterScript.append("String.indexOf(").append(prefix).append(field).append(", \"").append(escapeScriptStringValue(value)).append("\")>=0 ");
        } else {
            filterScript.append("String.indexOf(").append(prefix).append(field).append(", \"").append(escapeScriptStringValue(value)).append("\")<0 ");
        }
    }

    public static void appendFilterScriptStartWith(StringBuilder filterScript, String prefix, String field, String value, boolean startWithFlag) {
        // The character count is taken from the unescaped value, so it equals the literal's real
        // length. For example, value AB gives String.left(tar.f, 2) == "AB".
        int length = value.length();
        if (startWithFlag) {
            filterScript.append("String.left(").append(prefix).append(field).append(", ").append(length).append(") == \"").append(escapeScriptStringValue(value)).append("\"");
        } else {
            filterScript.append("String.left(").append(prefix).append(field).append(", ").append(length).append(") != \"").append(escapeScriptStringValue(value)).append("\"");
        }
    }

    public static void appendFilterScriptEndWith(StringBuilder filterScript, String prefix, String field, String value, boolean endWithFlag) {
        // Mirrors the starts-with case using the rightmost characters. For example, AB with
        // NOT_ENDS_WITH gives String.right(tar.f, 2) != "AB".
        int length = value.length();
        if (endWithFlag) {
            filterScript.append("String.right(").append(prefix).append(field).append(", ").append(length).append(") == \"").append(escapeScriptStringValue(value)).append("\"");
        } else {
            filterScript.append("String.right(").append(prefix).append(field).append(", ").append(length).append(") != \"").append(escapeScriptStringValue(value)).append("\"");
        }
    }
}
