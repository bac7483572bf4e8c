/*
 * Turns the filter rows of a query-analysis record into one query condition. buildQueryFilterCB
 * walks the filter entries and skips any row without a field or with an unknown comparison. It
 * passes each remaining row to buildFilter, which maps the comparison to a QFilter, and joins the
 * results with "and". The class keeps no state, and its private constructor stops it from being
 * instantiated.
 */
package kd.epm.epdm.business.analytics;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/**
 * 查询设计器的条件
 */
public class QueryDesignerControlHelper {

    /**
     * 由查询分析的过滤条件分录（字段、比较符、值）构建行过滤条件，各行取“且”；没有条件时返回null
     */
    public static QFilter buildQueryFilterCB(DynamicObject aly) {
        QFilter result = null;
        // Rows are and-ed in entry order, so the first valid row becomes the base and each later
        // row narrows it; if every row is skipped, the method returns null rather than an empty
        // filter.
        for (DynamicObject row : aly.getDynamicObjectCollection(EpdmAnalysisEnum.filters.s())) {
            String field = row.getString(EpdmAnalysisEnum.filter_field.s());
            CompareTypeEnum compare = CompareTypeEnum.get(row.getString(EpdmAnalysisEnum.filter_compare.s()));
            // A blank field or a comparison code that CompareTypeEnum.get does not resolve drops
            // only this row; the other rows still apply.
            if (StringUtils.isEmpty(field) || compare == null) {
                continue;
            }
            QFilter filter = buildFilter(field, compare, row.getString(EpdmAnalysisEnum.filter_value.s()));
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    private static QFilter buildFilter(String field, CompareTypeEnum compare, String value) {
        switch (compare) {
            case IS_NULL:
                return QFilter.isNull(field);
            case IS_NOT_NULL:
                return QFilter.isNotNull(field);
            // IN and NOT_IN pass the enum's own name as the operator and split the value on commas
            // without trimming, so "A,B" gives [A, B] but "A, B" gives [A, " B"]. A null value
            // gives an empty list.
            case IN:
            case NOT_IN:
                return new QFilter(field, compare.getName(), Arrays.asList(value == null ? new String[0] : value.split(",")));
            // The like-style cases wrap the value in % wildcards: CONTAINS on "ab" becomes like
            // "%ab%", STARTS_WITH becomes like "ab%", ENDS_WITH becomes like "%ab". The NOT_ forms
            // use "not like" with the same patterns.
            case CONTAINS:
                return new QFilter(field, "like", "%" + value + "%");
            case NOT_CONTAINS:
                return new QFilter(field, "not like", "%" + value + "%");
            case STARTS_WITH:
                return new QFilter(field, "like", value + "%");
            case NOT_STARTS_WITH:
                return new QFilter(field, "not like", value + "%");
            case ENDS_WITH:
                return new QFilter(field, "like", "%" + value);
            case NOT_ENDS_WITH:
                return new QFilter(field, "not like", "%" + value);
            // Every other comparison passes the enum name straight through as the QFilter
            // operator, with the value kept as a single string.
            default:
                return new QFilter(field, compare.getName(), value);
        }
    }

    private QueryDesignerControlHelper() {
    }
}
