/*
 * Builds SQL text fragments from form entry rows: an order-by clause from sort rows and a where
 * clause from filter rows. Columns must match a plain identifier pattern or the row is skipped.
 * Values become quoted literals with doubled single quotes, unless the type is numeric and the
 * value looks like a number.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.vo.FilterEntityKey;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * 由过滤、排序分录生成预览与清数用的SQL片段
 */
public class EtlDataViewHelper {

    /**
     * 分录中没有该列
     */
    private static final String EMPTY_FIELD = "emptyfield";

    /**
     * 任务过滤分录 filters 的列
     */
    private static final FilterEntityKey TASK_FILTER_KEY = new FilterEntityKey("filter_column", "filter_compare",
            "filter_link", "filter_value_fixed", "filter_type", "filter_left_bracket", "filter_right_bracket", "isvar");

    /**
     * Type names, compared trimmed and lower-cased, under which a numeric-looking value is written
     * without quotes.
     */
    private static final Set<String> NUMBER_TYPES = new HashSet<>(Arrays.asList("int", "integer", "long", "bigint",
            "smallint", "tinyint", "decimal", "bigdecimal", "numeric", "number", "double", "float"));

    /**
     * Optional minus, digits, optional fraction: "-12.5" matches, while "1e3", ".5" and "+1" do
     * not.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * An identifier starting with a letter or underscore, then letters, digits, underscores or
     * dots, so t.fid passes but spaces, quotes and parentheses do not.
     */
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    /**
     * Case-insensitive search for a semicolon, comment markers or whole-word statement keywords;
     * "selected" does not match because of the word boundaries.
     */
    private static final Pattern INJECTION = Pattern.compile(
            "(?i)(;|--|/\\*|\\*/|\\b(select|insert|update|delete|drop|truncate|alter|create|exec|execute|union|grant)\\b)");

    private EtlDataViewHelper() {
    }

    /**
     * 排序分录（order_column, order_type）生成 " order by a asc,b desc"，无排序返回""
     */
    public static String getOrderFromFilterEntity(DynamicObjectCollection orderByFields) {
        if (orderByFields == null || orderByFields.isEmpty()) {
            return "";
        }
        StringJoiner joiner = new StringJoiner(",");
        for (DynamicObject row : orderByFields) {
            String column = row.getString("order_column");
            if (column == null || !COLUMN.matcher(column).matches()) {
                continue;
            }
            // Anything other than "desc" in any case, including null, sorts ascending.
            joiner.add(column + ("desc".equalsIgnoreCase(row.getString("order_type")) ? " desc" : " asc"));
        }
        return joiner.length() == 0 ? "" : " order by " + joiner;
    }

    /**
     * 过滤分录生成 " where ..." 子句，无条件返回""。keys为空时按任务过滤分录 filters 的列读取；
     * 变量条件（isvar）不参与。每行的连接符连接它与下一行，空连接符视为 and。
     */
    public static String getWhereFromFilterEntity(DynamicObjectCollection rows, FilterEntityKey keys) {
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        FilterEntityKey key = keys == null ? TASK_FILTER_KEY : keys;
        StringBuilder where = new StringBuilder();
        // Holds the connector of the last written condition and stays null until the first one, so
        // no connector comes before the first condition.
        String link = null;
        for (DynamicObject row : rows) {
            String column = value(row, key.getField());
            String isVar = value(row, key.getIsVar());
            // Variable conditions (isvar "true" or "1"), invalid columns and unknown compare types
            // give null and are skipped without using up a connector.
            String condition = column == null || !COLUMN.matcher(column).matches() || "true".equals(isVar) || "1".equals(isVar)
                    ? null
                    : condition(column, CompareTypeEnum.get(value(row, key.getCompareType())), value(row, key.getValue()),
                    value(row, key.getDataType()));
            if (condition == null) {
                continue;
            }
            // Only "or" in any case gives or; any other stored connector text becomes and.
            if (link != null) {
                where.append("or".equalsIgnoreCase(link) ? " or " : " and ");
            }
            where.append(brackets(value(row, key.getLeftBracket()))).append(condition)
                    .append(brackets(value(row, key.getRightBracket())));
            link = value(row, key.getLink());
            link = link == null ? "and" : link;
        }
        return where.length() == 0 ? "" : " where " + where;
    }

    /**
     * 数据模型（epdm_dm）是否为实体类型
     */
    public static boolean isEntity(DynamicObject dataModel) {
        if (dataModel == null) {
            return false;
        }
        Object type = dataModel.get("type");
        // The type property may be a loaded reference object, whose number is read, or a plain
        // value compared by its text.
        String typeNumber = type instanceof DynamicObject ? ((DynamicObject) type).getString("number")
                : type == null ? null : type.toString();
        return ResourceTypeEnum.DataEntity.getNumber().equals(typeNumber);
    }

    /**
     * 值中不含语句分隔、注释或SQL语句关键字时为安全
     */
    public static boolean isSafeFromSqlInjection(String value) {
        return value == null || !INJECTION.matcher(value).find();
    }

    /**
     * 数值类型且值为数字（可不加引号写出）
     */
    public static boolean likeNumber(String dataType, String value) {
        // Example: ("DECIMAL ", " 3.0") is true; ("varchar", "3") and ("int", "3a") are false.
        return dataType != null && NUMBER_TYPES.contains(dataType.trim().toLowerCase(Locale.ROOT))
                && value != null && NUMBER.matcher(value.trim()).matches();
    }

    private static String condition(String column, CompareTypeEnum compare, String value, String dataType) {
        if (compare == null) {
            return null;
        }
        switch (compare) {
            case IS_NULL:
                return column + " is null";
            case IS_NOT_NULL:
                return column + " is not null";
            case IN:
            case NOT_IN:
                StringJoiner values = new StringJoiner(",", "(", ")");
                // Example: "1, 2" with type int gives "(1,2)", with varchar "('1','2')"; a null
                // value gives one empty item, "('')".
                for (String v : (value == null ? "" : value).split(",")) {
                    values.add(literal(v.trim(), dataType));
                }
                return column + (compare == CompareTypeEnum.IN ? " in " : " not in ") + values;
            case CONTAINS:
                return column + " like " + quote("%" + value + "%");
            case NOT_CONTAINS:
                return column + " not like " + quote("%" + value + "%");
            case STARTS_WITH:
                return column + " like " + quote(value + "%");
            case NOT_STARTS_WITH:
                return column + " not like " + quote(value + "%");
            case ENDS_WITH:
                return column + " like " + quote("%" + value);
            case NOT_ENDS_WITH:
                return column + " not like " + quote("%" + value);
            case NEQ:
                return column + " <> " + literal(value, dataType);
            // The remaining compare types use the enum's name as the SQL operator between the
            // column and the literal.
            default:
                return column + " " + compare.getName() + " " + literal(value, dataType);
        }
    }

    private static String literal(String value, String dataType) {
        // A numeric value is trimmed and left bare; any other value, with null as empty, is quoted
        // untrimmed.
        return likeNumber(dataType, value) ? value.trim() : quote(value == null ? "" : value);
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String brackets(String value) {
        return value == null ? "" : value.replaceAll("[^()]", "");
    }

    private static String value(DynamicObject row, String key) {
        // Values are turned into text with toString, so booleans and numbers compare as their
        // string forms, for example true as "true".
        if (key == null || key.isEmpty() || EMPTY_FIELD.equals(key)) {
            return null;
        }
        Object value = row.get(key);
        return value == null ? null : value.toString();
    }
}
