// Stand-in for the base-services module's data source of a database link: its kind and the route that reaches it
// (every route leads to the one H2 database of the platform stand-in).
package kd.epm.epbs.common.database;

import kd.bos.db.DBRoute;
import kd.epm.epbs.common.enums.DBTypeEnum;

public class AbsDataSource {
    private final DBTypeEnum type;
    private final DBRoute route;

    public AbsDataSource(DBTypeEnum type, String routeKey) {
        this.type = type;
        this.route = DBRoute.of(routeKey);
    }

    public DBTypeEnum getType() {
        return type;
    }

    public DBRoute getDBRoute() {
        return route;
    }
}
