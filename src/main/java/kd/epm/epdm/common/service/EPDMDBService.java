/*
 * Factory for EPDMDBCommonService instances. It builds one on the route of a given data model, or
 * on the route of the balance metadata. Each call creates a new instance and keeps no state.
 */
package kd.epm.epdm.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 数据库服务工厂
 */
public class EPDMDBService {

    /**
     * 数据模型（epdm_dm）所在数据源的服务：编码为“表名@路由”时取该路由，否则取数据平台路由
     */
    public static EPDMDBCommonService get(Long resDataModelId) {
        // Reads only the data model's number. A missing data model gives a null dm.
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "number", new QFilter("id", "=", resDataModelId).toArray());
        String number = dm == null ? null : dm.getString("number");
        // A route is taken only when the number contains '@'. For example, "t_sales@epdm" routes
        // to "epdm". A number without '@', or a missing data model, uses the data platform route.
        int index = number == null ? -1 : number.indexOf('@');
        return new EPDMDBCommonService(index >= 0 ? new DBRoute(number.substring(index + 1)) : EPDMConstant.getDBRoute());
    }

    /**
     * 余额表的服务
     */
    public static EPDMDBCommonService getBalance() {
        // The route comes from the epdm_balance metadata, not from any data model number.
        return new EPDMDBCommonService(MetadataUtil.getDBRouteByMeta("epdm_balance"));
    }

    private EPDMDBService() {
    }
}
