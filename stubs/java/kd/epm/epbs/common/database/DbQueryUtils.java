// Stand-in for the base-services module's database-link helpers.
package kd.epm.epbs.common.database;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.DBTypeEnum;

public class DbQueryUtils {

    /** Data source of a database link (isc_database_link), reached on the route; null without a link. */
    public static AbsDataSource getDataSource(DynamicObject link, String routeKey) {
        if (link == null) {
            return null;
        }
        return new AbsDataSource(DBTypeEnum.getBy(link.getString("database_type")), routeKey);
    }

    public static String lowTable(String table) {
        return table == null ? null : table.toLowerCase(Locale.ENGLISH);
    }

    /** Whether the table has the column-store engine that merges rows of one key; H2 tables never do. */
    public static boolean isReplacingMergeTree(AbsDataSource ds, String table) {
        return false;
    }
}
