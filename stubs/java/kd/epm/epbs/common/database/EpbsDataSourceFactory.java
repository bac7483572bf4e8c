// Stand-in for the base-services module's factory of data sources on the platform's own database.
package kd.epm.epbs.common.database;

import kd.epm.epbs.common.enums.DBTypeEnum;

public class EpbsDataSourceFactory {

    /** The platform's own database on the route; the flag (cache the source) makes no difference here. */
    public static AbsDataSource getDataSource(String routeKey, boolean cache) {
        return new AbsDataSource(DBTypeEnum.SELF, routeKey);
    }
}
