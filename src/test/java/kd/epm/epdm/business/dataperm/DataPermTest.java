/*
 * Checks the data-permission helpers against a seeded tree of catalogs, data models and permission
 * sets for one user. The per-test seed builds catalogs R/A (100), R/A/A1 (101) and R/B (200), puts
 * models 1, 2 and 3 in them, and gives model 1 the preset fields fid, famount and forg. authSet
 * makes a set for the current user on one business object under a root. grant adds a typed item to
 * a set, with its members as a comma-separated string. Each test first checks the no-set case,
 * then adds grants, then makes the user a model admin to show that limits are lifted.
 */
package kd.epm.epdm.business.dataperm;

import static kd.epm.epdm.business.TestSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermCustomResult;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

class DataPermTest {
    /**
     * The current user set in seed, and the only user of every permission set built here.
     */
    private static final long USER = 7L;
    private static final long ROOT = EpdmDataModelCacheHelper.EPM_ROOT_ID;
    /**
     * Used as the root of the template permission sets, in place of ROOT.
     */
    private static final long SCENE = 500L;
    private static final String TMPL = "epml_checktmpl";

    @BeforeEach
    void seed() {
        DB.reset();
        // The helpers evaluate the sets of the current user, so it must be set before any query.
        RequestContext.get().setCurrUserId(USER);
        catalog(100L, "R/A");
        catalog(101L, "R/A/A1");
        catalog(200L, "R/B");
        model(1L, 100L);
        model(2L, 101L);
        model(3L, 200L);
        // Model 1's preset fields; the field-hiding test expects famount to be removed from this
        // list.
        for (String field : new String[]{"fid", "famount", "forg"}) {
            save("epdm_dm_preset", "mainmodel", 1L, "datamodel", 1L, "field", field);
        }
    }

    private static void catalog(long id, String longNumber) {
        // The long numbers nest R/A/A1 under R/A, and the list test expects a grant on catalog 100
        // to reach model 2 in 101.
        save("iscx_catalog", "id", id, "number", longNumber, "long_number", longNumber);
    }

    private static void model(long id, long catalog) {
        // Each model is saved under the same id in both epdm_datamodel and epdm_dm.
        save("epdm_datamodel", "id", id, "number", "m" + id, "catalog", catalog);
        save("epdm_dm", "id", id, "number", "m" + id, "catalog", catalog);
    }

    /** A permission set of the user on the business object under the root. */
    static long authSet(long root, String biz) {
        // One user row and one business row make the set apply to USER for that business number.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_authset");
        set.set("root", root);
        set.getDynamicObjectCollection("users").addNew().set("user", USER);
        set.getDynamicObjectCollection("bizs").addNew().set("biznum", biz);
        SaveServiceHelper.save(new DynamicObject[]{set});
        // The id is read after the save, which gives the new set its id.
        return set.getLong("id");
    }

    static void grant(long set, String biz, String type, String members) {
        // permtype is read, write or manage; members is a comma-separated string, for example a
        // catalog id, a template id or "scheme,org".
        save("epbs_datapermitem", "authset", set, "biznum", biz, "permtype", type, "members", members);
    }

    private static Set<Long> ids(String entity, QFilter filter) {
        // Query results are collected into a TreeSet, so comparisons ignore the order of rows.
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    private static Set<Long> sorted(Collection<Long> ids) {
        return new TreeSet<>(ids);
    }

    @Test
    void dataModelListShowsTheModelsOfGrantedCatalogsAndTheirSubCatalogs() {
        assertNull(DataModelPermHelper.getDataModelListPermQFilter(null), "no permission set covers the data models");

        // A read grant on catalog 100 gives model 1 (in 100) and model 2 (in sub-catalog 101);
        // model 3 in 200 stays out.
        grant(authSet(ROOT, "epdm_dm"), "epdm_dm", "read", "100");
        assertEquals(sorted(Arrays.asList(1L, 2L)), ids("epdm_dm", DataModelPermHelper.getDataModelListPermQFilter(null)));
        // Passing catalog 101 narrows the same grant down to model 2 alone.
        assertEquals(Collections.singleton(2L), ids("epdm_dm", DataModelPermHelper.getDataModelListPermQFilter(Collections.singleton(101L))));
        // the tree context keeps the permission type: a read grant gives nothing to manage
        assertTrue(BizDataPermHelper.getRightListsWithCatalog(DataModelPermHelper.getDataModelTreePermContext(DataPermTypeEnum.MANAGE, null), null).isEmpty());

        // appnums holds comma-wrapped app numbers; listing epdm makes the user an admin, and the
        // filter goes back to null.
        save("epbs_model_admin", "user", USER, "usertype", "user", "appnums", ",epdm,");
        assertNull(DataModelPermHelper.getDataModelListPermQFilter(null));
    }

    @Test
    void dataModelPermissionHidesFieldsAndLimitsRows() {
        long set = authSet(ROOT, "epdm_dm");
        // The first set hides famount and limits rows to forg = A.
        save("epbs_refmodelperm", "authset", set, "refmodel", 1L, "fields", "famount", "filter", new QFilter("forg", "=", "A").toSerializedString());
        save("epbs_refmodelperm", "authset", authSet(ROOT, "epdm_dm"), "refmodel", 1L, "filter", new QFilter("forg", "=", "B").toSerializedString());
        // an item limiting rows by a property the model does not have is dropped
        save("epbs_refmodelperm", "authset", set, "refmodel", 1L, "filter", new QFilter("fother", "=", "x").or(new QFilter("forg", "=", "C")).toSerializedString());

        // The key set drops famount, the hidden field; fid and forg remain.
        assertEquals(new TreeSet<>(Arrays.asList("fid", "forg")), new TreeSet<>(DataModelPermHelper.filterFields(1L).keySet()));
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String f : new String[]{"fid", "famount", "forg"}) {
            fields.add(new HashMap<>(Collections.singletonMap("field", f)));
        }
        // This overload removes hidden field rows from the passed list in place.
        DataModelPermHelper.filterFields(1L, fields);
        assertEquals(Arrays.asList("fid", "forg"), fields.stream().map(f -> f.get("field")).collect(Collectors.toList()));

        DB.execute(DBRoute.of("epm.dw"), "CREATE TABLE t_perm_rows (forg VARCHAR(10))");
        for (String org : new String[]{"A", "B", "C"}) {
            DB.execute(DBRoute.of("epm.dw"), "INSERT INTO t_perm_rows VALUES (?)", new Object[]{org});
        }
        // The caller's condition is combined with the permission limits. Row C stays out because
        // its whole item is dropped, including the forg = C branch.
        String where = DataModelPermHelper.filterRecords(1L, "forg IS NOT NULL");
        List<String> orgs = DB.query(DBRoute.of("epm.dw"), "SELECT forg FROM t_perm_rows WHERE " + where + " ORDER BY forg", rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        assertEquals(Arrays.asList("A", "B"), orgs);
    }

    @Test
    void noPermissionSetOrUnmappedModelLeavesFieldsAndRowsAlone() {
        // A set on the business object "other" does not cover epdm_dm, so its hidden field has no
        // effect.
        save("epbs_refmodelperm", "authset", authSet(ROOT, "other"), "refmodel", 1L, "fields", "famount");
        List<Map<String, Object>> fields = new ArrayList<>(Collections.singletonList(Collections.singletonMap("field", "famount")));
        DataModelPermHelper.filterFields(1L, fields);
        assertEquals(1, fields.size());
        // With no applicable limit, the one-argument form returns null and the two-argument form
        // returns the caller's condition unchanged.
        assertNull(DataModelPermHelper.filterRecords(1L));
        assertEquals("a=1", DataModelPermHelper.filterRecords(1L, "a=1"));

        // Model 99 was never seeded, so even a covering set with fields and a filter changes
        // nothing.
        save("epbs_refmodelperm", "authset", authSet(ROOT, "epdm_dm"), "refmodel", 99L, "fields", "famount", "filter", new QFilter("forg", "=", "A").toSerializedString());
        assertNull(DataModelPermHelper.filterFields(99L));
        assertNull(DataModelPermHelper.filterRecords(99L));
        assertEquals("a=1", DataModelPermHelper.filterRecords(99L, "a=1"));
    }

    @Test
    void businessDataIdsFollowThePermissionTypeAndTheCreator() {
        for (long id = 1; id <= 5; id++) {
            // Templates 1 to 5; only template 4 was created by USER.
            save(TMPL, "id", id, "number", "t" + id, "creater", id == 4 ? USER : 8L);
        }
        // With no set covering the template, every id is allowed.
        assertTrue(EpmlBizDataPermHelper.getIds2ReadWrite(SCENE, TMPL).isAll(), "no permission set covers the templates");
        long set = authSet(SCENE, TMPL);
        grant(set, TMPL, "read", "1");
        grant(set, TMPL, "write", "2");
        grant(set, TMPL, "manage", "3");

        assertEquals(sorted(Arrays.asList(1L, 2L, 4L)), sorted(EpmlBizDataPermHelper.getIds2ReadWrite(SCENE, TMPL).getIds()));
        assertEquals(sorted(Arrays.asList(1L, 4L)), sorted(EpmlBizDataPermHelper.getIds2OnlyRead(SCENE, TMPL).getIds()));
        assertEquals(sorted(Arrays.asList(2L, 4L)), sorted(EpmlBizDataPermHelper.getIds2OnlyWrite(SCENE, TMPL).getIds()));
        // Manage is checked only among the candidate ids passed in: of 1 and 3, only 3 holds a
        // manage grant.
        PermCollectionResult manage = EpmlBizDataPermHelper.getIds2Manager(SCENE, TMPL, Arrays.asList(1L, 3L));
        assertFalse(manage.isAll());
        assertEquals(Collections.singleton(3L), sorted(manage.getIds()));
        assertEquals(sorted(Arrays.asList(1L, 2L, 4L)), ids(TMPL, EpmlBizDataPermHelper.getQfitler2ReadWrite(SCENE, TMPL).getQFilter()));
        // The manage filter gives granted 3 plus the creator's 4.
        assertEquals(sorted(Arrays.asList(3L, 4L)), ids(TMPL, EpmlBizDataPermHelper.getQfitler2Manager(SCENE, TMPL).getQFilter()));
        // With no scene the root's sets apply, and none of them covers the template.
        assertTrue(EpmlBizDataPermHelper.getIds2ReadWrite(null, TMPL).isAll(), "no scene: the sets of the root apply");

        // A model admin of the scene gets an unrestricted read-write filter.
        save("epbs_model_admin", "model", SCENE, "user", USER, "usertype", "user");
        assertTrue(EpmlBizDataPermHelper.getQfitler2ReadWrite(SCENE, TMPL).isAll());
    }

    @Test
    void orgIdsOfASchemeComeFromTheWriteGrants() {
        // No set covers the plan yet, so every org is allowed.
        assertTrue(EpmlBizDataPermHelper.getOrgIds(10L).isAll());
        long set = authSet(ROOT, "epml_effarc_plan");
        // Members hold the scheme id then the org id; scheme 10 gets 1001 and 1002, and 1003
        // belongs to scheme 11.
        grant(set, "epml_effarc_plan", "write", "10,1001");
        grant(set, "epml_effarc_plan", "write", "10,1002");
        grant(set, "epml_effarc_plan", "write", "11,1003");

        PermCustomResult<Collection<DataPermMemItem>> orgs = EpmlBizDataPermHelper.getOrgIds(10L);
        assertFalse(orgs.isAll());
        // Org ids are compared as a list, in the order they were granted.
        assertEquals(Arrays.asList(1001L, 1002L), orgs.getData().stream().map(DataPermMemItem::getMemId).collect(Collectors.toList()));

        // An admin of the root model gets every org again.
        save("epbs_model_admin", "model", ROOT, "user", USER, "usertype", "user");
        assertTrue(EpmlBizDataPermHelper.getOrgIds(10L).isAll());
    }
}
