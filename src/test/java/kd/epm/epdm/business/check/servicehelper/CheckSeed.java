package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds a check scene whose BALANCE route is the balance data model (form epdm_balance, table t_epm_balance). */
final class CheckSeed {
    static final long MODEL = 91L;

    private CheckSeed() {
    }

    static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** A scene routing BALANCE to the balance model, the route type "model" or "form"; returns its id. */
    static long scene(String routeType) {
        save("epdm_datamodel", "id", MODEL, "number", "balance", "table", "t_epm_balance");
        DynamicObject link = save("isc_database_link", "number", "selflink", "database_type", "self", "source_app", "epm");
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject(CheckSceneServiceHelper.SCENE_ENTITY);
        scene.set("number", "S1");
        scene.set("dbroute", "epm");
        scene.set("link", link);
        DynamicObject route = scene.getDynamicObjectCollection("routeentry").addNew();
        route.set("modeltype", "BALANCE");
        route.set("routetype", routeType);
        route.set("datamodel", MODEL);
        route.set("formnum", "epdm_balance");
        route.set("table", "t_epm_balance");
        SaveServiceHelper.save(new DynamicObject[]{scene});
        return scene.getLong("id");
    }

    static DynamicObject balance(String entity, String account, String amount) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("epdm_balance");
        o.set("entity", entity);
        o.set("period", "202401");
        o.set("account", account);
        o.set("currencystr", "CNY");
        o.set("endlocal", new BigDecimal(amount));
        return o;
    }
}
