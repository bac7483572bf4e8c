/*
 * Holds a reconciliation scene's database route and connection number, plus one route per main
 * model type. putRoute fills the routes while a scene is loaded. The typed getters then look a
 * type up and fall back to the shared empty route, so they never return null.
 */
package kd.epm.epdm.business.check.model.scene;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账场景路由：库路由、数据库连接及各主模型的路由
 */
public class SceneRouteBean implements Serializable {

    private final long sceneId;
    private final String dbRoute;
    private final String link;
    /**
     * An EnumMap, so each model type holds at most one route and putRoute replaces any earlier
     * one.
     */
    private final Map<CheckMainModelTypeEnum, IFormRouteBean> routes = new EnumMap<>(CheckMainModelTypeEnum.class);

    public SceneRouteBean(long sceneId, String dbRoute, String link) {
        this.sceneId = sceneId;
        this.dbRoute = dbRoute;
        this.link = link;
    }

    public void putRoute(CheckMainModelTypeEnum modelType, IFormRouteBean route) {
        routes.put(modelType, route);
    }

    private IFormRouteBean getRoute(CheckMainModelTypeEnum modelType) {
        // An unconfigured type yields MainModelRouteBean.EMPTYROUTE, so callers should check for
        // its zero id or null table rather than test for null.
        return routes.getOrDefault(modelType, MainModelRouteBean.EMPTYROUTE);
    }

    public IFormRouteBean getVoucherModelRouteBean() {
        return getRoute(CheckMainModelTypeEnum.VOURCHER);
    }

    public IFormRouteBean getCheckDetailReportFormRouteBean() {
        return getRoute(CheckMainModelTypeEnum.CHECKDETAIL);
    }

    public IFormRouteBean getCheckSumReportFormRouteBean() {
        return getRoute(CheckMainModelTypeEnum.CHECKSUM);
    }

    public IFormRouteBean getBalanceModelRouteBean() {
        return getRoute(CheckMainModelTypeEnum.BALANCE);
    }

    public IFormRouteBean getElimRouteBean() {
        return getRoute(CheckMainModelTypeEnum.ELIMINATE);
    }

    public long getSceneId() {
        return sceneId;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getLink() {
        return link;
    }
}
