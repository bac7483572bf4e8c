// Stand-in for the base-services module's database routes of the applications.
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EPBS("epm");

    private final String routeKey;

    AppDBRouteEnum(String routeKey) {
        this.routeKey = routeKey;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of(routeKey);
    }
}
