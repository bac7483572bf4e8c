/*
 * Helpers that turn field type names and entity data into plain maps. They normalize type names,
 * index a list of row maps by a column, write a flag only when it is true, and group entry rows by
 * parent id.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.epbs.common.util.D;

public class CommonUtil {

    private static final String TYPE_DOUBLE = "double";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_STRING = "string";

    /**
     * 规范转换字段类型，大小写不敏感
     * @param type 字段类型
     * @return 规范的字段类型
     */
    public static String formatDataType(String type) {
        if (type == null) {
            // A null type maps to the empty string rather than to null.
            return "";
        }
        String transType = null;
        // Matching uses the trimmed, English-lowercased text, so " INT " gives "integer" and
        // "Date" gives "datetime".
        switch (type.trim().toLowerCase(Locale.ENGLISH)) {
            case "string":
                transType = TYPE_STRING;
                break;
            case "ilocalestring":
                transType = TYPE_STRING;
                break;
            case "int":
                transType = TYPE_INTEGER;
                break;
            case "integer":
                transType = TYPE_INTEGER;
                break;
            case "long":
                transType = TYPE_LONG;
                break;
            case "boolean":
                transType = TYPE_BOOLEAN;
                break;
            case "date":
                transType = "datetime";
                break;
            case "bigdecimal":
                transType = "decimal";
                break;
            case "double":
                transType = TYPE_DOUBLE;
                break;
            case "dynamicobject":
                transType = "REF";
                break;
            case "entrytype":
                transType = "ENTRY";
                break;
            default:
                // Unknown names fall through unchanged, keeping the caller's original case and
                // spacing; for example, " Decimal " comes back as " Decimal ".
                transType = type;
        }
        return transType;
    }

    /**
     * 转换为map，以 col_number 列的值为键
     */
    public static Map<String, Object> convertToMap(Object pmtObject, String col_number) {
        Map<String, Object> convertToMap = new HashMap<>();
        // Anything other than a List yields an empty map; each list element must be a Map.
        if (pmtObject instanceof List<?>) {
            List<Map<String, Object>> list = (List<Map<String,Object>>) pmtObject;
            for (Map<String, Object> map : list) {
                // Rows whose key column gives the same D.s result overwrite earlier ones, so the
                // last row with a given key wins.
                convertToMap.put(D.s(map.get(col_number)), map);
            }
        }
        return convertToMap;
    }


    /**
     * 值为真时写入
     */
    public static void putIfValueIsTrue(Object o, Map<String, Object> childMap, String key) {
        // The key is written only when D.x(o) holds, and the stored value is that result, not o
        // itself; otherwise childMap is left unchanged.
        if( D.x( o ) ) {
            childMap.put( key, D.x( o ) );
        }
    }

    /**
     * 按 pid 分组转换为map
     */
    public static Map<Long, List<Map<String, Object>>> coverToMapWithSeq(DynamicObjectCollection entryEntity) {
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (DynamicObject dynamicObject : entryEntity) {
            // Rows are grouped by pid in collection order, and each group keeps that order. Each
            // row becomes a map of its primary key, field and seq, with seq kept as a string.
            Long pid = dynamicObject.getLong("pid");
            Map<String, Object> map = new HashMap<>();
            map.put("id", dynamicObject.getPkValue());
            map.put("field", dynamicObject.getString("field"));
            map.put("seq", dynamicObject.getString("seq"));
            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }
        return struct;
    }

}
