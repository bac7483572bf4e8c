/*
 * Checks integrated-mode data models. A UiData design, made of flow nodes and edges, is saved as
 * the config of data model DM. Deploying it writes the main model, its preset fields and a storage
 * scheme. Deploy refuses unsaved edits, a single node, a table that still holds data, and a
 * missing model. Other tests cover model rebuilds, basic-info edits, the model tree, clearing the
 * table, the business-model and EMR paths, and the query designer and queries. seed() resets the
 * store before each test, sets user 7 and saves the DataComb type and the epdm_dm row for DM.
 * design() saves a config, and deploy() runs the helper through a plugin on a form opened with
 * that model.
 */
package kd.epm.epdm.business.integratedmode;

import static kd.epm.epdm.business.TestSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;

class IntegratedModeTest {
    /**
     * One id serves as the epdm_dm row, the deployed main model's id and, as the string "1000",
     * the scheme's linkedmodeid.
     */
    private static final long DM = 1000L;
    /**
     * Route of the output table t_epdm_sales, which tests create, fill and drop directly.
     */
    private static final DBRoute DW = DBRoute.of("epm.dw");

    @BeforeEach
    void seed() {
        DB.reset();
        // User 7 is the user granted the row permission in the last query test.
        RequestContext.get().setCurrUserId(7L);
        save("epdm_dm_type", "id", "DataComb", "number", "DataComb");
        save("epdm_dm", "id", DM, "number", "t_epdm_sales@epm", "name", "Sales", "type", "DataComb", "source_app", "epm");
    }

    /**
     * checked decides whether a field is carried forward: note is unchecked and never appears in
     * presets or query fields.
     */
    private static TableField field(String number, String name, String type, boolean required, boolean checked) {
        TableField f = new TableField();
        f.setNumber(number);
        f.setName(name);
        f.setDataType(type);
        f.setRequired(required);
        f.setChecked(checked);
        return f;
    }

    /** Table t1 (amount, org; note unchecked) alone, or flowing into an output node that renames amount to amt. */
    private static UiData design(boolean withOutput) {
        UiData ui = new UiData();
        ui.setNumber("sales");
        ui.setName("Sales");
        FlowNodeSerialize t1 = new FlowNodeSerialize();
        t1.setId("n1");
        t1.setType(FlowNodeTypeEnum.Table);
        t1.setAliasNumber("t1");
        // The source model id 11 reappears as dataModelId in the fields sent to the union model
        // form.
        t1.setFromModelId("11");
        TableField amount = field("amount", "Amount", "decimal", false, true);
        // dataLen 20 becomes fieldSize 20 on the union form. org's empty memo yields the size 50
        // asserted there.
        amount.setMemo(Collections.singletonMap("dataLen", 20));
        TableField org = field("org", "Org", "text", true, true);
        org.setMemo(new HashMap<>());
        t1.setFields(Arrays.asList(amount, org, field("note", "Note", "text", false, false)));
        ui.getFlowNodes().add(t1);
        if (withOutput) {
            FlowNodeSerialize out = new FlowNodeSerialize();
            out.setId("n2");
            // Output fields are named alias_field, so this rename turns t1_amount into amt while
            // t1_org keeps its name.
            out.setFieldRenames(Collections.singletonMap("t1_amount", "amt"));
            ui.getFlowNodes().add(out);
            UiData.FlowEdge edge = new UiData.FlowEdge();
            edge.setSource("n1");
            edge.setTarget("n2");
            ui.getFlowEdges().add(edge);
        }
        // Deploy compares against this saved config, so changing the returned design afterwards
        // counts as an unsaved edit.
        IntegratedModeUtils.saveConfig(DM, JSONUtils.toString(ui));
        return ui;
    }

    /**
     * The deploy button must be enabled again after every attempt, whether it succeeds or is
     * refused.
     */
    private static FormView deploy(UiData ui) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epdm_integrated_mode");
        parameter.setCustomParam("datamodel", DM);
        parameter.setCustomParam("catalog", "100");
        FormView view = new FormView(parameter);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        IntegratedModeHelper.get().deploy(plugin, ui);
        assertTrue(view.getEnable("deploy"));
        return view;
    }

    /**
     * Field numbers come back in dseq order, so the assertions also check column order.
     */
    private static List<String> presetFields(long mainModel) {
        return QueryServiceHelper.query("epdm_dm_preset", "field", new QFilter("mainmodel", "=", mainModel).toArray(), "dseq")
                .stream().map(r -> r.getString("field")).collect(Collectors.toList());
    }

    private static DynamicObject scheme() {
        return QueryServiceHelper.queryOne("epdm_undm_task", "content,depstatus,runstatus", new QFilter("linkedmodeid", "=", "1000").toArray());
    }

    @Test
    void deployWritesTheMainModelItsFieldsAndTheStorageScheme() {
        FormView view = deploy(design(true));
        assertEquals(Collections.emptyList(), view.getNotifications("error"));
        assertEquals(1, view.getNotifications("success").size());

        DynamicObject main = QueryServiceHelper.queryOne("epdm_datamodel", "number,name,table,type,appid", new QFilter("id", "=", DM).toArray());
        assertEquals(Arrays.asList("sales", "Sales", "t_epdm_sales", "DataComb", "epdm"),
                Arrays.asList(main.get("number"), main.get("name"), main.get("table"), main.get("type"), main.get("appid")));
        List<DynamicObject> rows = QueryServiceHelper.query("epdm_dm_preset", "field,content,datatype,required,isprimary",
                new QFilter("mainmodel", "=", DM).toArray(), "dseq");
        // fid is added first as the primary, required key. amt comes from the rename, and note is
        // dropped because it is unchecked.
        assertEquals(Arrays.asList("fid", "amt", "t1_org"), presetFields(DM));
        assertTrue(rows.get(0).getBoolean("isprimary") && rows.get(0).getBoolean("required"));
        assertEquals(Arrays.asList("Amount", "decimal", false, false),
                Arrays.asList(rows.get(1).get("content"), rows.get(1).get("datatype"), rows.get(1).get("required"), rows.get(1).get("isprimary")));
        // t1_org is required because the source field org was required.
        assertTrue(rows.get(2).getBoolean("required"));

        DynamicObject scheme = scheme();
        // The scheme is marked with depstatus 3, the same value saveFromEmr sets, and its content
        // is the design JSON.
        assertEquals("3", scheme.getString("depstatus"));
        assertEquals("sales", JSONUtils.parse(scheme.getString("content"), UiData.class).getNumber());
    }

    @Test
    void deployRefusesUnsavedEditsASingleNodeAndATableWithData() {
        UiData edited = design(true);
        // Changing the name after saving makes the design differ from the stored config.
        edited.setName("Edited");
        assertEquals(Collections.singletonList("数据变更，请保存后再部署。"), deploy(edited).getNotifications("error"));
        // design(false) saves a config holding only table node t1.
        assertEquals(Collections.singletonList("单节点不能部署。"), deploy(design(false)).getNotifications("error"));

        // A row in the output table blocks deploy until the data is cleared.
        DB.execute(DW, "CREATE TABLE t_epdm_sales (fid BIGINT)");
        DB.execute(DW, "INSERT INTO t_epdm_sales VALUES (1)");
        assertEquals(Collections.singletonList("数据表不为空，请先执行清数。"), deploy(design(true)).getNotifications("error"));
        DB.execute(DW, "DROP TABLE t_epdm_sales");
        DeleteServiceHelper.delete("epdm_dm", new QFilter("id", "=", DM).toArray());
        // With the epdm_dm row deleted, the error names the missing id. No refused attempt in this
        // test writes a main model or a scheme.
        assertEquals(Collections.singletonList("Data model 1000 does not exist."), deploy(design(true)).getNotifications("error"));
        assertFalse(QueryServiceHelper.exists("epdm_datamodel", DM));
        assertNull(scheme());
    }

    @Test
    void modifyModelRebuildsTheFieldsAndNamesTheTable() {
        TableField fid = field("fid", "fid", "long", true, true);
        assertTrue(IntegratedModeHelper.get().modifyModel("epdm_cost", "Cost", 2000L, Arrays.asList(fid, field("a", "A", "text", false, true))).isSuccess());
        // The second call replaces field a with b, so fields are rebuilt rather than appended. The
        // table name is t_ followed by the number.
        assertTrue(IntegratedModeHelper.get().modifyModel("epdm_cost", "Cost", 2000L, Arrays.asList(fid, field("b", "B", "text", false, true))).isSuccess());
        assertEquals("t_epdm_cost", QueryServiceHelper.queryOne("epdm_datamodel", "table", new QFilter("id", "=", 2000L).toArray()).getString("table"));
        assertEquals(Arrays.asList("fid", "b"), presetFields(2000L));
    }

    @Test
    void basicInfoClearingDataAndTheModelTree() {
        save("epdm_datamodel", "id", DM, "number", "sales", "name", "Sales");
        save("iscx_catalog", "id", 100L, "number", "EPM", "name", "EPM", "long_number", "INDUSTRY/EPM_759F7B55", "priority", 1);
        // The new name and catalog must land in both epdm_datamodel and epdm_dm.
        IntegratedModeHelper.get().editBasicInfo(DM, "Revenue", 100L);
        for (String entity : new String[]{"epdm_datamodel", "epdm_dm"}) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "name,catalog", new QFilter("id", "=", DM).toArray());
            assertEquals(Arrays.asList("Revenue", 100L), Arrays.asList(row.getString("name"), row.getLong("catalog")));
        }

        TreeView tree = new TreeView("tree");
        // The tree lists the model under its new name as the first child of the root.
        IntegratedModeHelper.get().initDataModelTree(tree, null);
        TreeNode root = tree.getNodes().get(0);
        assertEquals("Revenue", root.getChildren().get(0).getText());

        DB.execute(DW, "CREATE TABLE t_epdm_sales (fid BIGINT)");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("datamodel", DM);
        FormView view = new FormView(parameter);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // The first call drops the table; the second finds no table and reports that. Both
        // outcomes are success notifications.
        IntegratedModeHelper.get().doDeleteTable(plugin);
        assertFalse(DB.exitsTable(DW, "t_epdm_sales"));
        IntegratedModeHelper.get().doDeleteTable(plugin);
        assertEquals(Arrays.asList("清数成功。", "表不存在，无需清数。"), view.getNotifications("success"));
    }

    @Test
    void deployWithABusinessModelOpensTheUnionModelFormWithTheCheckedFields() {
        UiData ui = design(true);
        ui.setModelId("300");
        ui.setDomainId("301");
        // The config is saved again so deploy doesn't refuse the changed design as unsaved.
        IntegratedModeUtils.saveConfig(DM, JSONUtils.toString(ui));
        // With a business model set, deploy opens the union model form and writes no main model,
        // as the final assertion shows.
        FormView view = deploy(ui);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(Arrays.asList(300L, 301L), Arrays.asList(shown.getCustomParam("modelId"), shown.getCustomParam("domainId")));
        // Field visibility lets Jackson read the private fields of the objects passed to the form.
        JsonNode fields = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).valueToTree(shown.getCustomParam("fields"));
        // Only the two checked fields are passed, and fid is not among them. The renamed field
        // arrives as amt, while the other keeps its raw number org.
        assertEquals(2, fields.size());
        assertEquals(Arrays.asList(11L, "amt", "decimal", 20, false), Arrays.asList(fields.get(0).get("dataModelId").asLong(),
                fields.get(0).get("number").asText(), fields.get(0).get("dbDataType").asText(), fields.get(0).get("fieldSize").asInt(), fields.get(0).get("mustInput").asBoolean()));
        assertEquals(Arrays.asList("org", 50, true), Arrays.asList(fields.get(1).get("number").asText(), fields.get(1).get("fieldSize").asInt(), fields.get(1).get("mustInput").asBoolean()));
        assertFalse(QueryServiceHelper.exists("epdm_datamodel", DM));
    }

    @Test
    void saveFromEmrKeepsTheBusinessModelAndMarksTheModelDeployed() {
        design(true);
        // The business model id 555 is stored as a string on the design. The scheme gets depstatus
        // 3 and runstatus 0, and a model with no saved design returns false.
        assertTrue(EmrIntegratedModelUtils.saveFromEmr(DM, 555L, "sales"));
        assertEquals("555", IntegratedModeUtils.getUiData(DM).getBizModelId());
        assertEquals(Arrays.asList("3", "0"), Arrays.asList(scheme().getString("depstatus"), scheme().getString("runstatus")));
        assertFalse(EmrIntegratedModelUtils.saveFromEmr(2000L, 555L, "x"), "no design");
    }

    @Test
    void queryDesignerReadsTheDesignFieldsUntilDeployedAndSetsUpTheForm() {
        UiData ui = design(true);
        // The list starts with a stray entry, field x; getFields replaces it with the design's
        // t1_amount and t1_org, skipping the unchecked note.
        List<Map<String, Object>> fields = new ArrayList<>(Collections.singletonList(Collections.singletonMap("field", "x")));
        DataQueryIMUtils.getFields(DM, fields);
        assertEquals(Arrays.asList("t1_amount", "t1_org"), fields.stream().map(f -> f.get("field")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Org", "text"), Arrays.asList(fields.get(1).get("label"), fields.get(1).get("data_type")));
        deploy(ui);
        List<Map<String, Object>> deployed = new ArrayList<>(Collections.singletonList(Collections.singletonMap("field", "x")));
        // After deploy, the overload taking the model type leaves a single entry in the list.
        DataQueryIMUtils.getFields(DM, "DataComb", deployed);
        assertEquals(1, deployed.size());

        // The link numbered epdm_epml is the one the form must preselect.
        DynamicObject link = save("isc_database_link", "number", "epdm_epml");
        FormView view = new FormView("epdm_analysis");
        ComboEdit gmethod = view.addControl(new ComboEdit("gmethod"));
        view.getModel().setValue("model", DM);
        // A DataComb model hides grouping and functions, disables the link field and leaves every
        // gmethod choice visible.
        DataQueryIMUtils.componentsInitialize(view, DM);
        assertEquals("DataComb", view.getPageCache().get("type"));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(view.getVisible("tab_groups"), view.getVisible("func"), view.getEnable("link")));
        assertEquals(link.getLong("id"), ((DynamicObject) view.getModel().getValue("link")).getLong("id"));
        assertTrue(gmethod.getComboItems().stream().allMatch(ComboItem::isVisible));

        // The bizext values 50 and 70 match the model and id of the emr_bizmodel row saved next.
        save("epdm_datamodel", "id", 2000L, "appid", "emr", "bizext", "50,x,70");
        save("emr_bizmodel", "id", 70L, "model", 50L, "type", "2");
        DataQueryIMUtils.componentsInitializeByStruct(view, 2000L, "DataStruct");
        assertTrue(view.getVisible("tab_groups"), "a relational business model can group");
        assertEquals(Collections.singletonList("SUM"), gmethod.getComboItems().stream().filter(ComboItem::isVisible).map(ComboItem::getValue).collect(Collectors.toList()));
    }

    @Test
    void queryReadsTheOutputTableWithTheFilterAndTheRowPermission() {
        // Deploy first so the main model and preset fields exist. The table is then created by
        // hand with those columns.
        deploy(design(true));
        DB.execute(DW, "CREATE TABLE t_epdm_sales (fid BIGINT, amt INT, t1_org VARCHAR(10))");
        // The filter amt > 15 keeps rows 2, 3 and 4, which gives the count of 3 below.
        Object[][] rows = {{1L, 10, "A"}, {2L, 20, "B"}, {3L, 30, "A"}, {4L, 40, null}};
        for (Object[] row : rows) {
            DB.execute(DW, "INSERT INTO t_epdm_sales VALUES (?, ?, ?)", row);
        }
        DynamicObject aly = BusinessDataServiceHelper.newDynamicObject("epdm_analysis");
        aly.set("model", DM);
        DynamicObject filter = aly.getDynamicObjectCollection("filters").addNew();
        filter.set("filter_field", "amt");
        filter.set("filter_compare", ">");
        filter.set("filter_value", "15");
        SaveServiceHelper.save(new DynamicObject[]{aly});
        aly = BusinessDataServiceHelper.loadSingle(aly.getPkValue(), "epdm_analysis");
        assertEquals(3, DataQueryIMUtils.query(aly).size());

        // The permission set for user 7 on the EPM root covers epdm_dm. Its row filter t1_org = A
        // leaves only row 3 (amt 30, org A), because row 2 has B and row 4 has null. The keys join
        // the field number with its source name, and the values come back as strings.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_authset");
        set.set("root", EpdmDataModelCacheHelper.EPM_ROOT_ID);
        set.getDynamicObjectCollection("users").addNew().set("user", 7L);
        set.getDynamicObjectCollection("bizs").addNew().set("biznum", "epdm_dm");
        SaveServiceHelper.save(new DynamicObject[]{set});
        save("epbs_refmodelperm", "authset", set.getLong("id"), "refmodel", DM, "filter", new QFilter("t1_org", "=", "A").toSerializedString());
        Map<String, Object> expected = new HashMap<>();
        expected.put("amt / amount", "30");
        expected.put("t1_org / org", "A");
        assertEquals(Collections.singletonList(expected), DataQueryIMUtils.query(aly));
    }
}
