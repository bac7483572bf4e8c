// Stand-in for the base-services module's data-platform constants: route, preset catalogs, database links.
package kd.epm.epbs.common.constant.epdm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DBTypeEnum;

public class EPDMConstant {
    /** iscx_catalog of the consolidation (EMR) data models. */
    public static final Long EMR_CATALOG_ID = 7686577343970153150L;
    /** iscx_catalog of the ETL mid-table models. */
    public static final Long ETL_CATALOG_ID = 7686577343970153157L;
    private static final String LINK = "isc_database_link";

    public static DBRoute getDBRoute() {
        return DBRoute.of("epm");
    }

    /** The application's link to the platform's own database (database_type "self"); full loads every field. */
    public static DynamicObject getSelfLink(boolean full) {
        QFilter[] filters = {new QFilter("database_type", "=", DBTypeEnum.SELF.getType()), new QFilter("source_app", "=", "epm")};
        return full ? BusinessDataServiceHelper.loadSingle(LINK, filters)
                : QueryServiceHelper.queryOne(LINK, "id,number,name,database_type", filters);
    }

    public static boolean isClickHouse(String linkNumber) {
        return isClickHouse(QueryServiceHelper.queryOne(LINK, "database_type", new QFilter("number", "=", linkNumber).toArray()));
    }

    public static boolean isClickHouse(DynamicObject link) {
        return link != null && DBTypeEnum.KD_CLICKHOUSE == DBTypeEnum.getBy(link.getString("database_type"));
    }
}
