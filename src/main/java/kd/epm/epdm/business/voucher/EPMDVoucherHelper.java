/*
 * Builds and parses the string id of a voucher list row from its three unique-key fields. It also
 * fills a currency number-to-id map before running follow-up actions. getId and idToFilterMap are
 * inverses over the order of filterUniKeyList.
 */
package kd.epm.epdm.business.voucher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证列表：凭证行的唯一键（编号、来源系统、来源类型）及币别查询
 */
public class EPMDVoucherHelper {

    /** 唯一键字段（凭证明细 epdm_voucherdesc 上的字段） */
    public static final List<String> filterUniKeyList = Collections.unmodifiableList(
            Arrays.asList("numberrow", "sourcesysrow", "sourcestyperow"));

    /** 唯一键值之间的分隔符（全角空格） */
    private static final String SEPARATOR = "\u3000";

    /** 行字段后缀：凭证明细字段 xxxrow 对应列表字段 xxx */
    private static final String ROW_SUFFIX = "row";

    /**
     * 列表行的id：唯一键值以全角空格拼接
     */
    public static Object getId(DynamicObject row) {
        StringJoiner id = new StringJoiner(SEPARATOR);
        for (String key : filterUniKeyList) {
            // A row without the xxxrow property is read through the field without the suffix, e.g.
            // numberrow falls back to number.
            String field = row.containsProperty(key) ? key : key.substring(0, key.length() - ROW_SUFFIX.length());
            id.add(row.getString(field));
        }
        return id.toString();
    }

    /**
     * 由列表行id还原唯一键字段的取值
     */
    public static Map<String, Object> idToFilterMap(String id) {
        // Limit -1 keeps trailing empty values, so an id ending in a separator still maps its last
        // key to an empty string. The round trip with getId holds only while no key value contains
        // the separator.
        String[] values = id.split(SEPARATOR, -1);
        Map<String, Object> map = new HashMap<>(4);
        // Keys are always the xxxrow names. Missing parts are left out, and extra parts are
        // ignored.
        for (int i = 0; i < filterUniKeyList.size() && i < values.length; i++) {
            map.put(filterUniKeyList.get(i), values[i]);
        }
        return map;
    }

    /**
     * 按编码查询币别id放入映射，再执行后续动作
     */
    public static void queryCurrencyAccNumberIdMapThenDoAction(Map<String, Long> numberToIdMap, Set<String> numbers,
                                                               List<Runnable> actions) {
        // An empty number set skips the query, but the actions still run.
        if (!numbers.isEmpty()) {
            for (DynamicObject currency : QueryServiceHelper.query("bd_currency", "id,number",
                    new QFilter("number", "in", numbers).toArray())) {
                numberToIdMap.put(currency.getString("number"), currency.getLong("id"));
            }
        }
        // Actions run after the map is filled and in list order, so they can read the ids just
        // added.
        actions.forEach(Runnable::run);
    }

    private EPMDVoucherHelper() {
    }
}
