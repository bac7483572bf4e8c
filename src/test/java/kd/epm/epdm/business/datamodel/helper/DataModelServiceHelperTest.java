/*
 * Exercises DataModelServiceHelper against data seeded through DmSeed: field trees and field
 * lists, choice of primary key, business-extension links, checks of tables and columns against the
 * database, the catalog tree and catalog rules. Each test starts from a reset database and a fresh
 * request context. Most tests seed a resource row (epdm_dm) and/or a main-model row
 * (epdm_datamodel) that share one id, together with field rows keyed by that id, and then query
 * the helper.
 */
package kd.epm.epdm.business.datamodel.helper;

import static kd.epm.epbs.common.enums.epdm.ResourceTypeEnum.DataEntity;
import static kd.epm.epbs.common.enums.epdm.ResourceTypeEnum.DataStruct;
import static kd.epm.epbs.common.enums.epdm.ResourceTypeEnum.DataTable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.bean.DataModelFieldBean;
import kd.epm.epdm.business.di.membermap.model.FieldInfo;
import kd.epm.epdm.business.di.membermap.model.MDModel;

class DataModelServiceHelperTest {
    /**
     * One helper instance from DataModelServiceHelper.get() serves every test in the class; all
     * the state the tests depend on lives in the reset database.
     */
    private final DataModelServiceHelper helper = DataModelServiceHelper.get();

    @BeforeEach
    void seed() {
        DB.reset();
    }

    @AfterEach
    void restoreUser() {
        // The permission test switches the current user to 5, so a new RequestContext is installed
        // after every test to keep that user from leaking into the next one.
        RequestContext.set(new RequestContext());
    }

    @Test
    void fieldsComeAsATreeWithLanguageChildren() {
        DmSeed.resource(601L, "t_dm_tree@epm", DataTable, 1L);
        DmSeed.preset(601L, "fid", "long", true, "srcfield", "ID", "dseq", 1);
        // The id of the entry row becomes the pid of "entry.amount", which makes amount a child of
        // entry.
        long entry = DmSeed.preset(601L, "entry", "entry", false, "dseq", 2).getLong("id");
        DmSeed.preset(601L, "entry.amount", "decimal", false, "pid", entry, "dseq", 3);
        DmSeed.preset(601L, "title", "ml_string", false, "dseq", 4);

        // Top-level fields come back in dseq order. The child is nested under "fields" of its
        // parent, with its "entry." prefix removed ("entry.amount" becomes "amount").
        JSONArray tree = helper.getDataModelFields(601L);
        assertEquals(Arrays.asList("fid", "entry", "title"), tree.stream().map(f -> ((JSONObject) f).getString("field")).collect(Collectors.toList()));
        assertEquals("amount", tree.getJSONObject(1).getJSONArray("fields").getJSONObject(0).getString("field"));

        // The flat list keeps the full child number and expands the ml_string field "title" into
        // one row per language (zh_CN, zh_TW, en_US), so four field rows give seven numbers.
        List<String> numbers = helper.getDataModelFieldInfo(601L).stream().map(FieldInfo::getNumber).collect(Collectors.toList());
        assertEquals(Arrays.asList("fid", "entry", "entry.amount", "title", "title.zh_CN", "title.zh_TW", "title.en_US"), numbers);

        // Four field rows yield three beans. The first bean takes its number from srcfield ("ID")
        // instead of field, and its name from content ("fid-c").
        List<DataModelFieldBean> beans = helper.getDataModelFieldList(601L);
        assertEquals(3, beans.size());
        assertEquals("ID", beans.get(0).getNumber());
        assertEquals("fid-c", beans.get(0).getName().getLocaleValue());
        // An id with no field rows gives an empty list, not an error.
        assertTrue(helper.getDataModelFieldList(0L).isEmpty());
    }

    @Test
    void primaryKeyFieldFallsBackToFidNumberThenCreateTime() {
        // Model 602 flags no field as primary, so the field named FID is chosen and returned in
        // its stored case.
        DmSeed.resource(602L, "t_a@epm", DataTable, 1L);
        DmSeed.preset(602L, "fnumber", "varchar", false);
        DmSeed.preset(602L, "FID", "long", false);
        // Model 603 has a field flagged as primary ("fkey"), and that field wins over fnumber.
        DmSeed.resource(603L, "t_b@epm", DataTable, 1L);
        DmSeed.preset(603L, "fnumber", "varchar", false);
        DmSeed.preset(603L, "fkey", "varchar", true);
        // no field rows: the resource's details are read
        DmSeed.resource(604L, "t_c@epm", DataTable, 1L, "{\"field\":\"fname\"}", "{\"field\":\"fcreatetime\"}");
        long voucher = DataModelPresetEnum.T_EPM_VOUCHER.getId();
        // The preset voucher model lists only fnumber in its details, yet the expected key is
        // "fid".
        DmSeed.resource(voucher, "t_epm_voucher@epm", DataTable, 1L, "{\"field\":\"fnumber\"}");

        assertEquals("FID", helper.getPrimaryKeyField(helper.queryDataModel(602L)));
        assertEquals("fkey", helper.getPrimaryKeyField(helper.queryDataModel(603L)));
        assertEquals("fcreatetime", helper.getPrimaryKeyField(helper.queryDataModel(604L)));
        assertEquals("fid", helper.getPrimaryKeyField(helper.queryDataModel(voucher)));
        // Id 605 has no resource row, so queryDataModel throws the "model does not exist" message.
        assertEquals("数据模型不存在。", assertThrows(KDBizException.class, () -> helper.queryDataModel(605L)).getMessage());
        // Once only a main-model row exists for 605, queryDataModelCompatible finds it and returns
        // the table "t_d".
        DmSeed.main(605L, "t_d", DataTable, 1L, null, null);
        assertEquals("t_d", helper.queryDataModelCompatible(605L).getString("table"));
    }

    @Test
    void bizExtLinksDataModelsToTheirMultidimensionalModel() {
        DmSeed.resource(701L, "t_cube", DataStruct, 1L);
        // bizext is "model,0,busModel": "11,0,22" gives modelId 11 and busModelId 22, and the
        // appid becomes MDModel's app.
        DmSeed.main(701L, "t_cube", DataStruct, 1L, "emr", "11,0,22");
        DmSeed.resource(702L, "t_cube_entity", DataEntity, 1L);
        DmSeed.main(702L, "t_cube_entity", DataEntity, 1L, "emr", "11,0,23");
        // Model 703 carries model id 110, so a lookup for model 11 must match the whole id; 703
        // appears in neither result below.
        DmSeed.main(703L, "t_other", DataStruct, 1L, "emr", "110,0,22");

        MDModel md = helper.queryDataModelBizExtByPreModel(701L);
        assertEquals(Arrays.asList("emr", 11L, 22L), Arrays.asList(md.getApp(), md.getModelId(), md.getBusModelId()));
        assertEquals((Long) 23L, helper.queryDataModelBizExt(702L).getBusModelId());
        assertEquals(Collections.singletonList(701L), new ArrayList<>(helper.getDataModelIdByAppModel(DataStruct, "emr", 11L)));
        // The variant that takes several resource types returns the ids of both types for app
        // "emr" and model 11.
        assertEquals(new HashSet<>(Arrays.asList(701L, 702L)),
                new HashSet<>(helper.getDataModelIdByAppModel("emr", 11L, DataStruct, DataEntity)));
        assertTrue(helper.isEntityModel(702L));
        assertFalse(helper.isEntityModel(701L));
        // An id with no rows at all counts as not an entity model and does not throw.
        assertFalse(helper.isEntityModel(999L));
    }

    @Test
    void tablesAndColumnsAreCheckedAgainstTheDatabase() {
        DmSeed.resource(801L, "t_dm_exist@epm", DataTable, 1L);
        DmSeed.main(801L, "t_dm_exist", DataTable, 1L, null, null);
        DmSeed.preset(801L, "fid", "long", true);
        DmSeed.preset(801L, "fname", "varchar", false);
        DmSeed.preset(801L, "FCode", "varchar", false);
        // The table has not been created yet, so the check fails with the "DDL not executed"
        // message for the whole model.
        assertEquals("数据模型未执行DDL。", assertThrows(KDBizException.class, () -> helper.checkTableExist(801L)).getMessage());

        // The table is created with fid and fcode only. Column fcode matches the field FCode,
        // because only fname is reported as missing below.
        DB.execute(EPDMConstant.getDBRoute(), "create table t_dm_exist (fid bigint, fcode varchar(50))");
        // initImportDataModel reads the database and records on the main model that the table
        // exists.
        DataModelPresetFormHepler.initImportDataModel(new HashSet<>(Collections.singletonList(801L)));
        assertTrue(BusinessDataServiceHelper.loadSingle(801L, "epdm_datamodel").getBoolean("tableexists"));
        assertTrue(DataModelPresetHelper.getDataModelTableExistMap(Collections.singletonList(801L), null).get(801L));
        assertEquals("字段“fname”未执行DDL。", assertThrows(KDBizException.class, () -> helper.checkTableExist(801L)).getMessage());

        // With the last missing column added, every field matches and the check returns true.
        DB.execute(EPDMConstant.getDBRoute(), "alter table t_dm_exist add column fname varchar(50)");
        assertTrue(helper.checkTableExist(801L));
        DB.execute(EPDMConstant.getDBRoute(), "drop table t_dm_exist");
        // With the tableexists flag now set, a table that has gone missing gives a different
        // message from the first check.
        assertEquals("数据模型表不存在“t_dm_exist”。", assertThrows(KDBizException.class, () -> helper.checkTableExist(801L)).getMessage());
    }

    /**
     * Renders a node as its id followed by its children in brackets, joined by commas, depth
     * first; for example "10[11[901],12[13[902]]]".
     */
    private static String render(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        return node.getId() + (children == null || children.isEmpty() ? ""
                : children.stream().map(DataModelServiceHelperTest::render).collect(Collectors.joining(",", "[", "]")));
    }

    /**
     * Builds root 10 with catalogs 11 (A), 12 (B) and 14 (C), and 13 (B1) under 12. Models 901,
     * 902 and 903 sit in 11, 13 and 12. The view returned has a "treeview" control for the helper
     * to fill.
     */
    private TreeView catalogTree() {
        String root = EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER;
        DmSeed.catalog(10L, 0L, root, "EPM");
        DmSeed.catalog(11L, 10L, root + "/A", "A");
        DmSeed.catalog(12L, 10L, root + "/B", "B");
        DmSeed.catalog(13L, 12L, root + "/B/B1", "B1");
        DmSeed.catalog(14L, 10L, root + "/C", "C");
        long[][] models = {{901L, 11L}, {902L, 13L}, {903L, 12L}};
        for (long[] m : models) {
            DmSeed.resource(m[0], "t_" + m[0] + "@epm", DataTable, m[1]);
            DmSeed.main(m[0], "t_" + m[0], DataTable, m[1], null, null);
        }
        return new FormView("epdm_dm").addControl(new TreeView("treeview"));
    }

    @Test
    void catalogTreeHoldsTheModelsOfLeafCatalogs() {
        TreeView tree = catalogTree();

        helper.initDataModelTree(tree, null, false, true);

        // Catalog 14 holds no model and is absent. Model 903 is not shown, because its catalog 12
        // has the child catalog 13, so only models of leaf catalogs appear.
        TreeNode root = tree.getNodes().get(0);
        assertEquals("10[11[901],12[13[902]]]", render(root));
        TreeNode model = root.getChildren().get(0).getChildren().get(0);
        // A model node's text is the main model's name with the resource number in parentheses.
        assertEquals("t_901-main(t_901@epm)", model.getText());
        assertEquals(DataTable.getNumber(), model.getType());
    }

    @Test
    void catalogTreeWithPermissionShowsTheGrantedCatalogsOnly() {
        TreeView tree = catalogTree();
        // User 5 is granted write permission on catalog 12 only, through an auth set for the
        // epdm_dm business on the EPM root.
        RequestContext.get().setCurrUserId(5L);
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_authset");
        set.set("root", EpdmDataModelCacheHelper.EPM_ROOT_ID);
        set.getDynamicObjectCollection("users").addNew().set("user", 5L);
        set.getDynamicObjectCollection("bizs").addNew().set("biznum", "epdm_dm");
        SaveServiceHelper.save(new DynamicObject[]{set});
        TestSeed.save("epbs_datapermitem", "authset", set.getLong("id"), "biznum", "epdm_dm", "permtype", "write", "members", "12");

        helper.initDataModelTree(tree, null, true, false);

        // Only the granted branch 12 (with 13 and its model) stays under the root; catalog 11 and
        // its model 901 drop out.
        assertEquals("10[12[13[902]]]", render(tree.getNodes().get(0)));
    }

    @Test
    void catalogNamesF7AndLabelsFollowTheirRules() {
        catalogTree();
        // "A" already exists under parent 10, so creating a new catalog with that name fails.
        assertEquals("已存在相同名称的目录", assertThrows(KDBizException.class, () -> helper.checkCatalogName(null, 10L, "A")).getMessage());
        // Passing the catalog's own id 11 excludes it from the duplicate check, so renaming A to
        // "A" passes.
        assertTrue(helper.checkCatalogName(11L, 10L, "A"));
        // The same name under a different parent (12) is allowed.
        assertTrue(helper.checkCatalogName(null, 12L, "A"));

        DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType("epdm_datamodel").getProperties();
        BeforeF7SelectEvent onCatalog = new BeforeF7SelectEvent(props.get("catalog"));
        BeforeF7SelectEvent onName = new BeforeF7SelectEvent(props.get("name"));
        helper.catalogF7CommonSelect(onCatalog);
        helper.catalogF7CommonSelect(onName);
        // Only the catalog field gets a filter, and it is the one that hides the preset catalogs;
        // any other field is left unfiltered.
        assertEquals(CataLogPresetEnum.hideCatalogFilter().toString(), onCatalog.getCustomQFilters().get(0).toString());
        assertTrue(onName.getCustomQFilters().isEmpty());

        DmSeed.preset(901L, "fid", "long", true);
        FormView view = new FormView("epdm_datamodelenum");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        rows.addNew().set("enumnumber", "fid");
        DynamicObject other = rows.addNew();
        other.set("enumnumber", "fx");
        other.set("enumname", "kept");
        // The label map of model 901 maps field "fid" to its content "fid-c", and the helper
        // writes it into the name column of rows whose number matches.
        helper.autoFillDataModelLabel(helper.getLabelMappingById(901L), view, view.getModel(), "entryentity", "enumnumber", "enumname");
        assertEquals("fid-c", rows.get(0).getString("enumname"));
        // Row "fx" has no mapping, so its existing name "kept" stays as it was.
        assertEquals("kept", rows.get(1).getString("enumname"));
        // The entry is marked updated on the view, which makes the filled names show.
        assertTrue(view.getUpdated().contains("entryentity"));
    }
}
