// Stand-in for the base-services module's data-model helpers: column-name rules, table of a model, model details.
package kd.epm.epbs.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class ModelUtils {
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("select", "from", "where", "table", "order",
            "group", "by", "insert", "update", "delete", "index", "key", "primary", "user", "desc", "asc", "and", "or",
            "not", "null", "join", "union", "create", "drop", "alter", "values", "set", "into", "as", "on", "in", "like"));

    /** Checks a column name: a letter, then letters, digits or "_", at most 30 long, no SQL word. */
    public static void validityField(String name) {
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]{0,29}")) {
            throw new EpbsDBException(ResManager.loadKDString("字段名“%s”不合法：须以字母开头，只含字母、数字和下划线，长度不超过30。",
                    "ModelUtils_1", "epm-epbs-common", name));
        }
        if (RESERVED.contains(name.toLowerCase(Locale.ENGLISH))) {
            throw new EpbsDBException(ResManager.loadKDString("字段名“%s”是数据库保留字。", "ModelUtils_2", "epm-epbs-common", name));
        }
    }

    /** Table of a data model (epdm_dm): its number up to an "@route" suffix. */
    public static String getTableFormModel(DynamicObject dataModel, AbsDataSource ds) {
        String number = dataModel.getString("number");
        int at = number.indexOf('@');
        return at >= 0 ? number.substring(0, at) : number;
    }

    /** The details JSON (details_tag) of an integration-server resource; empty when unset. */
    public static JSONObject getDataModelDetails(DynamicObject resource) {
        String tag = resource.getString("details_tag");
        return tag == null || tag.trim().isEmpty() ? new JSONObject() : JSON.parseObject(tag);
    }
}
