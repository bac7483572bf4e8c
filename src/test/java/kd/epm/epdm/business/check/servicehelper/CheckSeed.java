/*
 * Seeds a check scene for tests: scene saves a data model with its table and then calls sceneOnly,
 * which saves a database link and a scene whose single BALANCE route points at that model, form
 * and table. balance builds an unsaved balance row, which callers save or pass on themselves.
 */
package kd.epm.epdm.business.check.servicehelper;

import static kd.epm.epdm.business.TestSeed.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A check scene whose BALANCE route is the balance model (form epdm_balance, table t_epm_balance). */
public final class CheckSeed {
    /**
     * Id the data model is saved under and the id every route's datamodel refers to, so scene and
     * sceneOnly agree on it.
     */
    public static final long MODEL = 91L;

    private CheckSeed() {
    }

    /** The data model with its table, the application's own link, and a scene routing BALANCE by routeType. */
    public static long scene(String routeType) {
        save("epdm_datamodel", "id", MODEL, "number", "balance", "table", "t_epm_balance");
        return sceneOnly(routeType);
    }

    /** The link and the scene only (the data model has no table). */
    public static long sceneOnly(String routeType) {
        DynamicObject link = save("isc_database_link", "number", "self", "database_type", "self", "source_app", "epm");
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

    public static DynamicObject balance(String entity, String account, String amount, DynamicObject currency) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("epdm_balance");
        o.set("entity", entity);
        // The period is fixed, so every seeded balance falls in the same period.
        o.set("period", "202401");
        o.set("account", account);
        o.set("currency", currency);
        // amount is parsed by BigDecimal, so it must be a plain decimal string or the constructor
        // throws NumberFormatException.
        o.set("endlocal", new BigDecimal(amount));
        return o;
    }
}
