/*
 * Loads a reconciliation scene and turns it into a SceneRouteBean: first the scene's database
 * route and connection number, then one route per entry of its route table.
 */
package kd.epm.epdm.business.check.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.check.model.ddl.DynamicFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账场景
 */
public class CheckSceneServiceHelper {

    public static final String SCENE_ENTITY = "epdm_checkscene";
    /** 路由类型：表单 */
    public static final String ROUTE_FORM = "form";

    /**
     * 读取场景的路由：库路由、连接编码及各主模型（凭证、明细、汇总、余额、抵销）的表单与物理表
     */
    public static SceneRouteBean loadSceneRoute(long sceneId) {
        // Checked first so that an unknown id fails with a business error naming it before
        // loadSingle is reached.
        if (!QueryServiceHelper.exists(SCENE_ENTITY, sceneId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("对账场景%s不存在。", "CheckSceneServiceHelper_1", "epm-epml-business", new Object[0]), sceneId));
        }
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, SCENE_ENTITY);
        DynamicObject link = scene.getDynamicObject("link");
        // A scene without a connection gives a null link number.
        SceneRouteBean bean = new SceneRouteBean(sceneId, scene.getString("dbroute"), link == null ? null : link.getString("number"));
        for (DynamicObject row : scene.getDynamicObjectCollection("routeentry")) {
            long dataModelId = row.getLong("datamodel");
            String table = row.getString("table");
            String formNum = row.getString("formnum");
            // modeltype must be the exact name of a CheckMainModelTypeEnum constant, or valueOf
            // throws IllegalArgumentException; when two entries share a type, the later one wins.
            // Route type "form" gives a DynamicFormRouteBean, and any other value gives a plain
            // MainModelRouteBean.
            bean.putRoute(CheckMainModelTypeEnum.valueOf(row.getString("modeltype")), ROUTE_FORM.equals(row.getString("routetype"))
                    ? new DynamicFormRouteBean(dataModelId, table, formNum) : new MainModelRouteBean(dataModelId, table, formNum));
        }
        return bean;
    }
}
