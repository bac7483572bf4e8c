/*
 * Exercises the ETL task form helpers on a FormView for epdm_etl_task. Each test sets header
 * fields and entry rows on the view's data model and calls EPDMETLTaskHelper,
 * EtlFieldSelectFormPluginHelper or EtlMappingHelper. It then checks the rewritten entries, the
 * enable and visible flags, the notifications and the forms opened through view.getShownForms. The
 * view keeps its notifications and shown forms for the whole test, so counts and list indexes
 * include every earlier call in that test. The fields are rebuilt before each test.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.EtlSeed;
import kd.epm.epdm.business.etl.vo.ResultFilterRange;
import kd.epm.epdm.business.fieldrange.DimF7Param;
import kd.epm.epdm.business.etl.vo.TableDataClearRange;

class EtlTaskFormTest {
    private long link;
    /**
     * The form whose data, flags, notifications and opened forms the tests read back.
     */
    private FormView view;
    private IDataModel model;
    private AbstractFormPlugin plugin;

    @BeforeEach
    void boot() {
        link = EtlSeed.boot();
        view = new FormView("epdm_etl_task");
        model = view.getModel();
        // Has no overrides; it only gives the helpers a plugin bound to the view, through which
        // they open forms.
        plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
    }

    /**
     * Joins one field of every row into a list string, so order counts in the assertions.
     */
    private static String values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList()).toString();
    }

    /**
     * Appends a row to the model's entry, not to a stored object, and sets its field/value pairs.
     */
    private DynamicObject row(String entry, Object... values) {
        return TestSeed.set(model.getEntryEntity(entry).addNew(), values);
    }

    /** A management-report model M1 with a multi-dimensional data set BM1 of dimensions org and account. */
    private long[] emrModel() {
        // Returns the model id first and the data set id second. The data set has type 1 and the
        // STRING dimensions org and account.
        long m = TestSeed.save("epbs_model", "number", "M1", "name", "M1", "shownumber", "M1").getLong("id");
        DynamicObject biz = BusinessDataServiceHelper.newDynamicObject("emr_bizmodel");
        TestSeed.set(biz, "number", "BM1", "name", "BM1", "model", m, "type", "1", "isextmulti", false);
        for (String d : new String[]{"org", "account"}) {
            TestSeed.set(biz.getDynamicObjectCollection("dims").addNew(), "number", d, "name", d + "-name", "mddimtype", "1", "datatype", "STRING");
        }
        SaveServiceHelper.save(new DynamicObject[]{biz});
        return new long[]{m, biz.getLong("id")};
    }

    /** A model M2 with five base-services dimensions. */
    private static long fiveDimModel() {
        // Saves the five dimensions in this order; the target field assertions expect the same
        // order.
        long m = TestSeed.save("epbs_model", "number", "M2", "name", "M2", "shownumber", "M2").getLong("id");
        for (String d : new String[]{"Entity", "Account", "Year", "Period", "Scenario"}) {
            TestSeed.save("epbs_dimension", "model", m, "number", d, "name", d + "-name");
        }
        return m;
    }

    @Test
    void syncsTheDimensionsOfAConsolidationTarget() {
        long m = fiveDimModel();
        long ext = TestSeed.save("bcm_extmodel", "model", m, "number", "EX1", "name", "EX1").getLong("id");
        TestSeed.set(model.getDataEntity(), "tartype", "multids", "apptar", "bcm", "linktar", link, "modeltar", m, "extmodeltar_basedata", ext);
        // false syncs the target side; true, as in the source test below, fills api_result.
        EPDMETLTaskHelper.syncDim(view, model, false);
        DynamicObjectCollection tar = model.getEntryEntity("tar_fields");
        // A consolidation target with an extension model takes the model's five dimensions, each
        // with mddimtype 1.
        assertEquals("[Entity, Account, Year, Period, Scenario]", values(tar, "field_name_tar"));
        assertEquals("[1, 1, 1, 1, 1]", values(tar, "mddimtype"));
        EPDMETLTaskHelper.srcDefaultSettingVisible(view, model);
        assertFalse(view.getVisible("srcdefaultsetting"), "a consolidation target with an extension model hides the source defaults");
    }

    @Test
    void syncsTargetDimensionsAndSetsMappingTypes() {
        long[] m = emrModel();
        TestSeed.set(model.getDataEntity(), "tartype", "multids", "apptar", "emr", "linktar", link, "modeltar", m[0], "bizmodeltarid", m[1]);
        EPDMETLTaskHelper.syncDim(view, model, false);
        DynamicObjectCollection tar = model.getEntryEntity("tar_fields");
        // The emr data set's two dimensions come first, then a decimal fmoney measure with
        // mddimtype 3.
        assertEquals("[org, account, fmoney]", values(tar, "field_name_tar"));
        assertEquals("[1, 1, 3]", values(tar, "mddimtype"));
        assertEquals("[string, string, decimal]", values(tar, "data_type_tar"));
        // Mapping trace: a single source column on a dimension gets 1, a comma-joined column list
        // 4, a fixed value 6, and a column on the fmoney measure 3. A preset 5 is kept, and a row
        // with nothing stays empty.
        row("mapping_entries", "src_column", "a", "tar_column", "org");
        row("mapping_entries", "src_column", "x,y", "tar_column", "account");
        row("mapping_entries", "fixed_value", "F", "tar_column", "account");
        row("mapping_entries", "src_column", "amt", "tar_column", "fmoney");
        row("mapping_entries", "tar_column", "org", "mappedtype", "5");
        row("mapping_entries", "tar_column", "org");
        // With -1 every row is recomputed, as the expected list for all six rows shows.
        EPDMETLTaskHelper.changeMappedType(view, model, -1);
        assertEquals("[1, 4, 6, 3, 5, ]", values(model.getEntryEntity("mapping_entries"), "mappedtype"));
        // tar_column is disabled on rows 0, 1 and 3 and left unset (null) on the fixed-value row 2
        // and the preset row 4. membermap is disabled only on the measure row 3.
        assertEquals(Arrays.asList(false, false, null, false, null), Arrays.asList(view.getEnable("tar_column", 0),
                view.getEnable("tar_column", 1), view.getEnable("tar_column", 2), view.getEnable("tar_column", 3), view.getEnable("tar_column", 4)));
        assertFalse(view.getEnable("membermap", 3));
        assertNull(view.getEnable("membermap", 0));
    }

    @Test
    void syncsSourceFieldsOfAnotherDataCenterAndItsQueryParams() {
        // 401 is a struct with no fields, and 402 an entity with four.
        EtlSeed.model(401L, "t_cube1@epm", ResourceTypeEnum.DataStruct);
        EtlSeed.model(402L, "cube1", ResourceTypeEnum.DataEntity, "Year:varchar", "Period:varchar", "Entity:varchar", "fmoney:decimal");
        TestSeed.set(model.getDataEntity(), "appsrc", "emr", "linksrc", link, "otherdc", true, "datamodesrc", 401L);
        // Although datamodesrc names the field-less struct 401, the source sync lists the four
        // fields of cube1.
        EPDMETLTaskHelper.syncDim(view, model, true);
        assertEquals("[Year, Period, Entity, fmoney]", values(model.getEntryEntity("api_result"), "result_field_name"));
        // Of the four fields, only Year and Period become query parameters, in lower case and
        // single-valued (0).
        EPDMETLTaskHelper.addMultiDsSrcParams(view, model);
        assertEquals("[year, period]", values(model.getEntryEntity("api_param"), "param_field_name"));
        assertEquals("[0, 0]", values(model.getEntryEntity("api_param"), "param_is_multiple"));
        TestSeed.set(model.getDataEntity(), "datamodesrc", null);
        EPDMETLTaskHelper.syncDim(view, model, true);
        // With no source data model the sync shows one tip and does nothing more.
        assertEquals(1, view.getNotifications("tip").size());
    }

    @Test
    void syncsEntriesFieldsOfTheTargetModel() {
        // Without a target model the sync only shows a tip.
        EPDMETLTaskHelper.syncEntriesFields(view, model);
        assertEquals(1, view.getNotifications("tip").size());
        long m = emrModel()[0];
        TestSeed.set(model.getDataEntity(), "apptar", "emr", "modeltar", m);
        row("tar_fields", "field_name_tar", "old");
        EPDMETLTaskHelper.syncEntriesFields(view, model);
        // An emr target replaces the stale row and reports success.
        assertEquals(1, view.getNotifications("success").size());
        TestSeed.set(model.getDataEntity(), "apptar", "eb", "modeltar", fiveDimModel());
        EPDMETLTaskHelper.syncEntriesFields(view, model);
        DynamicObjectCollection tar = model.getEntryEntity("tar_fields");
        // An eb target puts fid first, as long with an empty mddimtype, before the five string
        // dimensions.
        assertEquals("[fid, Entity, Account, Year, Period, Scenario]", values(tar, "field_name_tar"));
        assertEquals("[long, string, string, string, string, string]", values(tar, "data_type_tar"));
        assertEquals("[, 1, 1, 1, 1, 1]", values(tar, "mddimtype"));
        // rpt is not a target app this sync supports, so it reports an error.
        TestSeed.set(model.getDataEntity(), "apptar", "rpt");
        EPDMETLTaskHelper.syncEntriesFields(view, model);
        assertEquals(1, view.getNotifications("error").size());
    }

    @Test
    void previewsSourceAndTargetData() {
        // Step 0 previews the source model.
        TestSeed.set(model.getDataEntity(), "optstep", 0, "datamodesrc", EtlSeed.SRC, "linksrc", link);
        row("result_fields", "field_name", "fnumber", "field_label", "Number");
        row("result_fields", "field_name", "famount");
        row("filters", "filter_column", "fnumber", "filter_compare", "=", "filter_value_fixed", "A", "filter_type", "varchar");
        // Opens epdm_etl_data_view. The headers use a field's label when one is set and its name
        // otherwise, which gives Number, famount. The fnumber filter goes into the where text.
        EPDMETLTaskHelper.viewData(plugin, view, model);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_etl_data_view", shown.getFormId());
        assertEquals("[Number, famount]", shown.getCustomParam("headers").toString());
        assertEquals(EtlSeed.SRC, (long) shown.getCustomParam("datamodel"));
        assertTrue(((String) shown.getCustomParam("where")).contains("fnumber"), (String) shown.getCustomParam("where"));
        // Step 2 on a table target gives an error; once the target is multi-dimensional the same
        // step gives a tip instead.
        TestSeed.set(model.getDataEntity(), "optstep", 2);
        EPDMETLTaskHelper.viewData(plugin, view, model);
        assertEquals(1, view.getNotifications("error").size());
        TestSeed.set(model.getDataEntity(), "tartype", "multids");
        EPDMETLTaskHelper.viewData(plugin, view, model);
        assertEquals(1, view.getNotifications("tip").size());
    }

    @Test
    void opensTheClearRangeDialogAndTakesItsResult() {
        long[] m = emrModel();
        // Data model 501 is linked to the emr model and data set through bizext, which is how the
        // dialog finds the dimensions org and account.
        TestSeed.save("epdm_datamodel", "id", 501L, "number", "t_emr", "table", "t_emr", "appid", "emr", "bizext", m[0] + ",0," + m[1]);
        TestSeed.save("epdm_dm", "id", 501L, "number", "t_emr");
        TestSeed.set(model.getDataEntity(), "apptar", "emr", "datamodetar", 501L);
        row("params", "param_number", "org_in", "param_name", "org");
        // Opens epdm_fieldvalrange with callback id clearrange_emr. Its RangeFormParam carries
        // both the task parameter org_in and the data set dimensions.
        EPDMETLTaskHelper.openClearDataPage(view, plugin);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_fieldvalrange", shown.getFormId());
        assertEquals("clearrange_emr", shown.getCloseCallBack().getActionId());
        String param = shown.getCustomParam("RangeFormParam");
        assertTrue(param.contains("org_in") && param.contains("account"), param);

        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("epdm_cleardata_table").getDynamicObjectCollection("filterentry");
        TestSeed.set(rows.addNew(), "field", "fnumber", "name", "Number", "datatype", "varchar", "comparetype", "=", "value", "A");
        TestSeed.set(rows.addNew(), "field", "forg", "name", "Org", "datatype", "varchar", "comparetype", "in", "params_value", "<%org_in%>");
        // The display text is Name[compare,value] joined by ';'. A parameter-valued row shows an
        // empty value there, but the JSON in clearrangevalue keeps its <%org_in%>.
        EPDMETLTaskHelper.closedCallBackForRangeSelect(model, rows);
        assertEquals("Number[=,A];Org[in,]", model.getValue("clearrange"));
        List<TableDataClearRange> saved = JSONUtils.parseArray((String) model.getValue("clearrangevalue"), TableDataClearRange.class);
        assertEquals("fnumber", saved.get(0).getField());
        assertEquals("<%org_in%>", saved.get(1).getParamValue());
    }

    @Test
    void takesTheResultFilterAndMakesItsScript() {
        // The rows are built on a bare type with just the fields the helper reads, since they
        // don't come from a form entry.
        DynamicObjectType type = new DynamicObjectType("result_filter");
        for (String f : new String[]{"left_bracket", "right_bracket", "filter_field", "name", "datatype", "compare_type", "value", "link"}) {
            type.registerProperty(f, String.class, null, false);
        }
        type.registerProperty("id", Long.class, 0L, false);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        TestSeed.set(rows.addNew(), "left_bracket", "(", "filter_field", "famount", "name", "Amt", "datatype", "decimal", "compare_type", ">",
                "value", "100", "link", "or");
        TestSeed.set(rows.addNew(), "filter_field", "fnumber", "name", "No", "datatype", "varchar", "compare_type", "in", "value", "A,B",
                "right_bracket", ")");
        TestSeed.set(rows.addNew(), "filter_field", "fnumber", "name", "No", "datatype", "varchar", "compare_type", "starts with", "value", "X");
        // The helper expects the rows under the key collection in the callback data.
        EPDMETLTaskHelper.closedCallBackResultFilterScript(model, new JSONObject(Collections.singletonMap("collection", rows)));
        // The display text drops brackets and link words and joins Name[compare,value] with ';'.
        assertEquals("Amt[>,100];No[in,A,B];No[starts with,X]", model.getValue("result_filter_script"));
        List<ResultFilterRange> ranges = JSONUtils.parseArray((String) model.getValue("result_filter_script_tag"), ResultFilterRange.class);
        // > stays numeric and in becomes Collection.contains over the split list. starts with
        // becomes String.left of length 1 compared to X. The first row's or becomes ||, rows 2 and
        // 3 join with &&, and the brackets wrap rows 1 and 2.
        assertEquals("(_tars.famount>100 || Collection.contains(String.split(\"A,B\",','), _tars.fnumber) ) && String.left(_tars.fnumber, 1) == \"X\"",
                EtlResultFilterHelper.getFilterScriptFromEntity(ranges, true));
    }

    @Test
    void keepsTheExclusionsOfARuleRowWithoutMembers() {
        DynamicObjectType type = new DynamicObjectType("rule_row");
        for (String f : new String[]{"name", "number", "memberstr", "members", "dimnumber", "fieldstr"}) {
            type.registerProperty(f, String.class, null, false);
        }
        type.registerProperty("id", Long.class, 0L, false);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // The members text is only an exclusion, -E1, and the exclusions themselves are in
        // memberstr.
        TestSeed.set(rows.addNew(), "id", 1L, "name", "Entity", "number", "entity", "members", "-E1", "dimnumber", "Entity",
                "memberstr", "{\"excepts\":[{\"number\":\"E1\",\"text\":\"E1\"}]}");
        // The row still yields one scope. Its number is Entity rather than the row's lower-case
        // number, and it carries E1 as an exclusion.
        List<RuleScopeDim> scopes = EPDMETLTaskHelper.createFromDoc(rows);
        assertEquals(1, scopes.size());
        assertEquals("Entity", scopes.get(0).getNumber());
        assertEquals("E1", scopes.get(0).getExcepts().get(0).getNumber());
    }

    @Test
    void opensTheFieldSelectors() {
        // With no source data model the selector shows a tip instead of opening.
        EtlFieldSelectFormPluginHelper.showFieldSelectorForm(plugin, model, "datamodesrc", "field_name", "result_fields", null, null, 0, null);
        assertEquals(1, view.getNotifications("tip").size());
        TestSeed.set(model.getDataEntity(), "datamodesrc", EtlSeed.SRC);
        row("result_fields", "field_name", "fnumber");
        // selectList holds the passed fid followed by the field values already in the entry.
        EtlFieldSelectFormPluginHelper.showFieldSelectorForm(plugin, model, "datamodesrc", "field_name", "result_fields", null, null, 0,
                Collections.singletonList("fid"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("epdm_etl_field_select", shown.getFormId());
        assertEquals(EtlSeed.SRC, (long) shown.getCustomParam("resourceId"));
        assertEquals("[fid, fnumber]", shown.getCustomParam("selectList").toString());
        // Fields named in the second argument are left out, leaving famount as a leaf.
        List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(EtlSeed.SRC, Collections.singletonList("fnumber"), null);
        assertEquals(1, fields.size());
        assertEquals("famount", fields.get(0).get("fullnumber"));
        assertEquals(true, fields.get(0).get("isLeaf"));

        // No mid model is set, so this is the second tip in the view.
        EtlMappingHelper.showMidTableFieldSelectForm(plugin, model, "mid2_tar_column", 0, "cb");
        assertEquals(2, view.getNotifications("tip").size());
        TestSeed.set(model.getDataEntity(), "datamodelmid", EtlSeed.TAR);
        row("mid_to_tar", "mid2_tar_column", "fnumber,famount");
        EtlMappingHelper.showMidTableFieldSelectForm(plugin, model, "mid2_tar_column", 0, "cb");
        // selectList keeps the stored comma-joined text as one element, while chooseList splits it
        // into separate fields.
        assertEquals("[fnumber,famount]", view.getShownForms().get(1).getCustomParam("selectList").toString());
        assertEquals("[fnumber, famount]", view.getShownForms().get(1).getCustomParam("chooseList").toString());
        // With the type filter on, filterList holds only famount.
        EtlMappingHelper.showMidTableFieldSelectFormWithTypeFilter(plugin, model, "cb", true);
        assertEquals("[famount]", view.getShownForms().get(2).getCustomParam("filterList").toString());
    }

    @Test
    void helpsTheF7Fields() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(null);
        // With no app or model chosen, the check cancels the event and returns false.
        assertFalse(EPDMETLTaskHelper.checkModelsrc(view, event));
        assertTrue(event.isCancel());
        // Without a model the filter is id = 0; the whitespace is collapsed because the filter's
        // text form may vary.
        assertEquals("id = 0", EPDMETLTaskHelper.getModelQFilter(model, "apptar", "modeltar_id").toString().replaceAll("\\s+", " ").trim());
        long m = emrModel()[0];
        // bizext starts with model m, which lets the target model filter match data model 601.
        TestSeed.save("epdm_datamodel", "id", 601L, "number", "cube", "type", "DataStruct", "appid", "emr", "bizext", m + ",0,1");
        TestSeed.save("epdm_dm", "id", 601L, "number", "cube");
        TestSeed.set(model.getDataEntity(), "apptar", "emr", "modeltar", m);
        assertTrue(EPDMETLTaskHelper.checkModelsrc(view, new BeforeF7SelectEvent(null), "modeltar"));
        assertTrue(EPDMETLTaskHelper.getModelQFilter(model, "apptar", "modeltar_id").toString().contains("601"));
        row("params", "param_number", "p1");
        // The chosen reference is written to the params row as RefName(showFields), giving
        // Src(fnumber), together with the reference type's label.
        EPDMETLTaskHelper.closedCallBackRefShow(plugin, model, "{\"refType\":\"Datamodel\",\"ref\":\"t_src\",\"refName\":\"Src\","
                + "\"showFields\":[\"fnumber\"]}");
        DynamicObject param = model.getEntryEntity("params").get(0);
        assertEquals("Src(fnumber)", param.getString("param_refshow"));
        assertEquals("数据模型", param.getString("param_reftype"));
        DimF7Param f7 = new DimF7Param();
        f7.setAppNumber("emr");
        f7.setModelId(m);
        f7.setDimNumber("org");
        f7.setCloseCallBackKey("org_f7");
        // Opens epbs_memberf7 with the callback key given in DimF7Param.
        EPDMETLTaskHelper.openDimMemberF7(plugin, f7);
        assertEquals("epbs_memberf7", view.getShownForms().get(0).getFormId());
        assertEquals("org_f7", view.getShownForms().get(0).getCloseCallBack().getActionId());
    }

    @Test
    void tracesACollectedRowBackToItsSourceRows() {
        DynamicObject task = EtlSeed.task("T1", link);
        // fbatchno is filled with a fixed value, so tracing ignores the row's fbatchno and filters
        // the source table on fnumber = A alone.
        TestSeed.row(task, "mapping_entries", "fixed_value", "X", "tar_column", "fbatchno");
        SaveServiceHelper.save(new DynamicObject[]{task});
        Map<String, Object> row = new java.util.HashMap<>();
        row.put("fnumber", "A");
        row.put("fbatchno", "9");
        EPDMETLTaskHelper.datatracePage(view, task.getString("id"), "B1", row);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("t_src", shown.getCustomParam("table"));
        assertEquals("{fnumber=[A]}", shown.getCustomParam("filters").toString());
        // member-mapped: the source value comes from the DI convert table of the batch
        TestSeed.set(task.getDynamicObjectCollection("mapping_entries").get(0), "membermap", TestSeed.save("epdm_dimembermap", "number", "MM").get("id"));
        SaveServiceHelper.save(new DynamicObject[]{task});
        long scheme = TestSeed.save("epdm_discheme", "number", "T1", "database", EPDMConstant.getDBRoute().getRouteKey(), "extendstable", "t_imp1").getLong("id");
        TestSeed.save("epdm_dischemeexecuterec", "scheme", scheme, "batno", "B1");
        TestSeed.save("epdm_dibatchstatus", "scheme", scheme, "executeid", 77L);
        TestSeed.save("epdm_ditableroute", "scheme", scheme, "comptable", "t_comp1");
        DB.execute(EPDMConstant.getDBRoute(), "create table t_comp1 (fexecuteid bigint, ffnumber_t varchar(20), ffnumber_s varchar(20))");
        DB.execute(EPDMConstant.getDBRoute(), "insert into t_comp1 values (77, 'A', 'a1'), (78, 'A', 'zz')");
        EPDMETLTaskHelper.datatracePage(view, task.getString("id"), "B1", row);
        assertEquals("{fnumber=[a1]}", view.getShownForms().get(1).getCustomParam("filters").toString());
        // Tracing back to a web API source is refused.
        TestSeed.set(task, "sourcetype", "webapi");
        SaveServiceHelper.save(new DynamicObject[]{task});
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.datatracePage(view, task.getString("id"), "B1", row));
    }

    @Test
    void upgradesLegacyValueConversionIds() {
        // Only VC1 exists as a conversion form, so the row holding VC1 gets its id and the row
        // holding VC2 is left without one.
        long vc = TestSeed.save("epdm_etl_vc_form", "number", "VC1", "src_field", "fnumber", "tar_field", "fnumber").getLong("id");
        DynamicObject task = EtlSeed.task("T1", link);
        DynamicObjectCollection rows = task.getDynamicObjectCollection("mapping_entries");
        TestSeed.set(rows.get(0), "vc_rule", "VC1");
        TestSeed.set(rows.get(1), "vc_rule", "VC2");
        SaveServiceHelper.save(new DynamicObject[]{task});
        EPDMETLTaskHelper.upgradeVcId(task.getLong("id"));
        rows = EtlSeed.load(task.getLong("id")).getDynamicObjectCollection("mapping_entries");
        assertEquals(vc, rows.get(0).getLong("vc_rule_hidden_id"));
        assertNull(rows.get(1).getDynamicObject("vc_rule_hidden"));
    }
}
