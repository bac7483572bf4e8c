/*
 * Tests IscxService against the integration server. Each test boots through EtlSeed and saves a
 * task, then deploys it as a trigger named EPM_ followed by the task number. It then checks the
 * deployed flow nodes, the trigger row, the run state, or the status rows written by the callback
 * service. nodes and node read a deployed flow by trigger number, saved persists a task and
 * returns its id, callback posts a run state to EtlCallbackService, and status reads the one
 * status row of a run.
 */
package kd.epm.epdm.business.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.isc.server.ISCDataCopyService;
import kd.isc.server.IscResourceBuildService;

public class IscxServiceTest {
    /**
     * The database link id returned by EtlSeed.boot, which every task in these tests points at for
     * both source and target.
     */
    private long link;

    @BeforeEach
    void boot() {
        link = EtlSeed.boot();
    }

    private long saved(DynamicObject task) {
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> nodes(String trigger) {
        return (Map<String, Object>) ((Map<String, Object>) IscResourceBuildService.deployed(trigger).get("data_flow")).get("nodes");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> node(String trigger, String name) {
        return (Map<String, Object>) nodes(trigger).get(name);
    }

    @Test
    @SuppressWarnings("unchecked")
    void deploysATableTaskAsATrigger() throws Exception {
        long id = saved(EtlSeed.task("T1", link));
        Map<String, Object> res = new IscxService().deploy(id, FlowType.ManualTable);
        assertEquals("EPM_T1", res.get("number"));
        assertTrue(QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter("number", "=", "EPM_T1").toArray()));
        // A manual table flow has exactly these four nodes in this order. The query reads SRC, the
        // field mapping outputs TAR, and the table load takes TAR as input.
        assertEquals("[EventModel.Manual, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoad.TableAction]", nodes("EPM_T1").keySet().toString());
        Map<String, Object> query = (Map<String, Object>) node("EPM_T1", "EventModel.Manual").get("data_query");
        assertEquals(String.valueOf(EtlSeed.SRC), query.get("output"));
        assertEquals(2, ((List<?>) query.get("query_fields")).size());
        assertEquals(String.valueOf(EtlSeed.TAR), node("EPM_T1", "DataMapping.FieldMapping").get("output"));
        String script = (String) node("EPM_T1", "DataMapping.ScriptMapping").get("script");
        // The script mapping fills the system columns: the collect task with the task id, the
        // batch number and create time from the stream, and the primary key from an MD5 over
        // fnumber.
        assertTrue(script.contains("tar.fcollecttask=" + id) && script.contains("tar.fbatchno=$stream.stream_id")
                && script.contains("tar.f_sys_primary = Hash.MD5(tar.fnumber+") && script.contains("tar.fcreatetime=$stream.start_time"), script);
        assertEquals(String.valueOf(EtlSeed.TAR), node("EPM_T1", "DataLoad.TableAction").get("input"));
        // Deploying also turns on the fi.di publisher and places it in group 9999.
        DynamicObject publisher = QueryServiceHelper.queryOne("isc_mq_publisher", "enable,group", new QFilter("number", "=", "fi.di").toArray());
        assertEquals("1", publisher.getString("enable"));
        assertEquals(9999L, publisher.getLong("group"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void deploysATimerEntityTaskThatClearsTheTargetFirst() throws Exception {
        DynamicObject task = EtlSeed.task("T2", link);
        // preclear with a clear range makes the flow start by deleting target rows that match the
        // range.
        TestSeed.set(task, "schedule", "0 0 1 * * ?", "preclear", true,
                "clearrangevalue", "[{\"field\":\"fnumber\",\"compareType\":\"=\",\"value\":\"A\",\"dataType\":\"varchar\"}]");
        TestSeed.row(task, "params", "param_number", "fnumber_eq", "param_name", "number", "param_type", "varchar", "param_value", "B");
        new IscxService().deploy(saved(task), FlowType.TimerEntity);
        // The timer entity flow puts the delete script and a data query between the timer and the
        // mapping, and ends in an entity load instead of a table load.
        assertEquals("[EventModel.Timer, DataLoad.ScriptLoad, DataQuery.DataQuery, DataMapping.FieldMapping, DataMapping.ScriptMapping, "
                + "DataLoad.EntityAction]", nodes("EPM_T2").keySet().toString());
        Map<String, Object> timer = node("EPM_T2", "EventModel.Timer");
        assertEquals("0 0 1 * * ?", timer.get("schedule"));
        // The timer's script query outputs the struct model T2_param, which the query node then
        // takes as input.
        Map<String, Object> empty = (Map<String, Object>) timer.get("script_query");
        DynamicObject struct = QueryServiceHelper.queryOne("iscx_resource", "id,type", new QFilter("number", "=", "T2_param").toArray());
        assertEquals("DataModel.Struct", struct.getString("type"));
        assertEquals(struct.getString("id"), empty.get("output"));
        assertEquals(struct.getString("id"), node("EPM_T2", "DataQuery.DataQuery").get("input"));
        String delete = (String) node("EPM_T2", "DataLoad.ScriptLoad").get("script");
        // The delete statement begins with the clear range fnumber = 'A', and the stream parameter
        // fnumber_eq is bound afterwards through the generated where clause.
        assertTrue(delete.startsWith("var sql=\"delete from t_tar  where fnumber = 'A'\";\nvar params =[$stream.params.fnumber_eq];"), delete);
        assertTrue(delete.contains("var whereStr = \"\";\nfor( var p : params ){") && delete.contains("keys[index] + \" \" + compares[index] + \" ? \""), delete);
        // The task parameter's value B is deployed as the default of fnumber_eq.
        assertEquals("B", ((Map<String, Object>) IscResourceBuildService.deployed("EPM_T2").get("param")).get("fnumber_eq"));
    }

    @Test
    void enablesDisablesAndTerminates() throws Exception {
        IscxService isc = new IscxService();
        long id = saved(EtlSeed.task("T1", link));
        // Enabling a task that has not been deployed creates no trigger row.
        isc.enable(id);
        assertFalse(QueryServiceHelper.exists("iscx_data_flow_trigger", new QFilter("number", "=", "EPM_T1").toArray()));
        isc.deploy(id, FlowType.ManualTable);
        isc.enable(id);
        assertTrue(trigger("EPM_T1").getBoolean("enable"));
        // The second argument is the number of attempts. Here the first succeeds and the trigger
        // ends up disabled.
        isc.disableAnyway(id, 3);
        assertFalse(trigger("EPM_T1").getBoolean("enable"));
        long run = isc.start(id);
        isc.tryTerminate(run);
        // Terminating a started run leaves its state at X.
        assertEquals("X", isc.getState(run).get("state"));
        // a trigger row the server does not hold: each retry fails, the last one is thrown
        long other = saved(EtlSeed.task("T3", link));
        // This trigger row exists only locally, so every attempt to disable it on the server
        // fails.
        TestSeed.save("iscx_data_flow_trigger", "number", "EPM_T3", "enable", true);
        assertThrows(KDBizException.class, () -> isc.disableAnyway(other, 2));
    }

    private static DynamicObject trigger(String number) {
        return QueryServiceHelper.queryOne("iscx_data_flow_trigger", "enable", new QFilter("number", "=", number).toArray());
    }

    @Test
    @SuppressWarnings("unchecked")
    void startsWithParametersAndReadsAndRetriesTheRun() throws Exception {
        DynamicObject var = TestSeed.save("epdm_etl_task_var", "number", "V1", "name", "org");
        DynamicObject task = EtlSeed.task("T1", link);
        // fnumber_in is split on commas into a list. fyear_eq is overridden by the caller's 2024.
        TestSeed.row(task, "params", "param_number", "fnumber_in", "param_value", "A,B");
        TestSeed.row(task, "params", "param_number", "fyear_eq", "param_value", "2023");
        // org is tied to variable V1, which the in filter on org.number also uses. The caller's
        // O1,O2 therefore comes back as the list org_number_in, and org itself is dropped.
        TestSeed.row(task, "params", "param_number", "org", "param_value", "O1", "param_var_basedata", var.getLong("id"));
        DynamicObject filter = TestSeed.row(task, "filters", "filter_column", "org.number", "filter_compare", "in", "isvar", true);
        filter.getDynamicObjectCollection("vars_basedata").addNew().set("fbasedataid_id", var.getLong("id"));
        long id = saved(task);
        IscxService isc = new IscxService();
        isc.deploy(id, FlowType.ManualTable);
        Map<String, Object> in = new HashMap<>();
        in.put("fyear_eq", "2024");
        in.put("org", "O1,O2");
        long run = isc.startWithParam(EtlSeed.load(id), in);
        Map<String, Object> state = isc.getState(run);
        assertEquals("R", state.get("state"));
        Map<String, Object> params = (Map<String, Object>) state.get("params");
        assertEquals(Arrays.asList("A", "B"), params.get("fnumber_in"));
        assertEquals("2024", params.get("fyear_eq"));
        assertEquals(Arrays.asList("O1", "O2"), params.get("org_number_in"));
        assertFalse(params.containsKey("org"));
        assertTrue(QueryServiceHelper.exists("iscx_data_stream", run));
        // retry refuses a run that is still running, and accepts it once terminated, after which
        // the run is back in state R.
        assertFalse(isc.retry(run));
        isc.tryTerminate(run);
        assertTrue(isc.retry(run));
        assertEquals("R", isc.getState(run).get("state"));
        // a task not deployed: the server's refusal comes back as is
        long other = saved(EtlSeed.task("T4", link));
        assertThrows(KDBizException.class, () -> isc.start(other));
    }

    @Test
    @SuppressWarnings("unchecked")
    void startsAMultiSourceScriptTaskWithBareParameterNames() throws Exception {
        long ds = TestSeed.save("isc_data_source", "number", "ds", "dblink", link).getLong("id");
        long api = TestSeed.save("isc_apic_webapi", "number", "api_query", "group", ds).getLong("id");
        // A multi-source task reads through the web API saved here, whose group is the data source
        // over the seeded link.
        DynamicObject task = TestSeed.set(EtlSeed.task("T14", link), "sourcetype", "multids", "webapi", api);
        TestSeed.row(task, "params", "param_number", "org_not_in", "param_value", "A,B");
        TestSeed.row(task, "params", "param_number", "year_eq", "param_value", "2024");
        long id = saved(task);
        IscxService isc = new IscxService();
        isc.deploy(id, FlowType.ManualTable);
        Map<String, Object> params = (Map<String, Object>) isc.getState(isc.startWithParam(EtlSeed.load(id), new HashMap<>())).get("params");
        // Here parameter names lose their operator suffix: org_not_in becomes org with list [A,
        // B], and year_eq becomes year. The TreeMap sorts the keys so the string is stable.
        assertEquals("{org=[A, B], year=2024}", new TreeMap<>(params).toString());
    }

    private static Map<String, Object> callback(long run, Object task, String state) {
        Map<String, Object> req = new HashMap<>();
        req.put("stream_id", run);
        req.put("trigger_id", task);
        req.put("state", state);
        return DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlCallbackService", "iscxRunningStatus", req);
    }

    /**
     * Asserts that the run has exactly one status row, so repeated callbacks update that row
     * rather than adding new ones.
     */
    static DynamicObject status(long run) {
        DynamicObjectCollection rows = QueryServiceHelper.query("epdm_etl_running_status", "task,status,state,createtime,runningparam",
                new QFilter("deployid", "=", run).toArray());
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    void takesTheRunStatusCallback() throws Exception {
        IscxService isc = new IscxService();
        long id = saved(EtlSeed.task("T1", link));
        isc.deploy(id, FlowType.ManualTable);
        long run = isc.start(id);
        // The first R callback creates the status row with the task id, the running status and a
        // create time.
        assertEquals(200, callback(run, id, "R").get("code"));
        DynamicObject row = status(run);
        assertEquals(id, row.getLong("task"));
        assertEquals(ETLStatusEnum.Running.getNumber(), row.getString("status"));
        assertNotNull(row.getDate("createtime"));
        // Each state letter maps to a status: S to 4, F to 5, X to 6, and U or any unknown letter
        // also to 5. The raw letter is both stored and cached under epdm_etl_running_status: plus
        // the run id.
        String[][] codes = {{"S", "4"}, {"F", "5"}, {"X", "6"}, {"U", "5"}, {"?", "5"}};
        for (String[] c : codes) {
            assertEquals(200, callback(run, id, c[0]).get("code"));
            assertEquals(c[1], status(run).getString("status"));
            assertEquals(c[0], status(run).getString("state"));
            assertEquals(c[0], AppCacheServiceHelper.get("epdm_etl_running_status:" + run));
        }
        // a task with a later DI step is not done when the integration run is
        long entries = saved(TestSeed.set(EtlSeed.task("T5", link), "tartype", "entries"));
        TestSeed.save("iscx_data_stream", "id", 901L, "number", "S901");
        callback(901L, entries, "S");
        // For such a task a success callback records S1 instead of S.
        assertEquals("S1", status(901L).getString("state"));
        // A null trigger id returns code 500 with a message instead of throwing, and so does a
        // request with no fields at all.
        Map<String, Object> bad = callback(902L, null, "S");
        assertEquals(500, bad.get("code"));
        assertNotNull(bad.get("message"));
        assertEquals(500, DispatchServiceHelper.<Map<String, Object>>invokeBizService("epm", "epdm", "EtlCallbackService", "iscxRunningStatus",
                new HashMap<>()).get("code"));
    }

    @Test
    void pushesANoticeChangeToTheServer() throws Exception {
        DynamicObject notice = TestSeed.save("epdm_etl_notice_send", "number", "N1", "name", "done", "header", "H1", "content", "C1",
                "ierp_user_json", "[{\"key\":\"11\",\"value\":\"Amy\"}]");
        long id = saved(TestSeed.set(EtlSeed.task("T1", link), "success_notice", notice));
        new IscxService().deploy(id, FlowType.ManualTable);
        QFilter number = new QFilter("number", "=", "EPM_T1_N1_NoticeSuccess");
        // The success notice resource is named from the trigger, the notice number and
        // NoticeSuccess. Its details carry the users from ierp_user_json as a key-to-name map.
        assertTrue(QueryServiceHelper.queryOne("iscx_resource", "details_tag", number.toArray()).getString("details_tag").contains("\"11\":\"Amy\""));
        TestSeed.set(notice, "header", "H2", "ierp_user_expr", "x>1");
        SaveServiceHelper.save(new DynamicObject[]{notice});
        // updateNotice pushes the changed header and user expression into the deployed notice
        // resource.
        new IscxService().updateNotice(notice.getLong("id"));
        String tag = QueryServiceHelper.queryOne("iscx_resource", "details_tag", number.toArray()).getString("details_tag");
        // After the update, the details are a JSON object wrapped in parentheses. It holds the new
        // header, the expression and the user list as saved.
        assertTrue(tag.startsWith("(") && tag.endsWith(")"), tag);
        JSONObject details = JSON.parseObject(tag.substring(1, tag.length() - 1));
        assertEquals("H2", details.getString("header"));
        assertEquals("x>1", details.getString("ierp_user_expr"));
        assertEquals("Amy", details.getJSONArray("ierp_user_json").getJSONObject(0).getString("value"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void buildsModelsOnTheServer() {
        // Building a table model reads the physical table, so it includes f_sys_primary, which the
        // preset fields lack.
        List<Map<String, Object>> tables = IscxService.buildTableModel(link, Collections.singletonList("t_tar"), EPDMETLTaskHelper.ETL_CATEGORY_ID);
        DynamicObject table = QueryServiceHelper.queryOne("iscx_resource", "type,details_tag", new QFilter("id", "=", tables.get(0).get("id")).toArray());
        assertEquals("DataModel.Table", table.getString("type"));
        assertTrue(table.getString("details_tag").contains("\"field\":\"f_sys_primary\""));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(EtlSeed.TAR, "epdm_datamodel");
        // The entity model is saved under the id given, 555. The tests expect its first field,
        // fnumber, to be typed string and three operations.
        Map<String, Object> entity = IscxService.buildEntityModelParams(555L, main, DataModelServiceHelper.get().getDataModelFields(EtlSeed.TAR), false);
        assertEquals(555L, IscxService.saveEntityModel(entity).get("id"));
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "number,type,details_tag", new QFilter("id", "=", 555L).toArray());
        assertEquals("t_tar", dm.getString("number"));
        assertEquals("DataEntity", dm.getString("type"));
        JSONObject fnumber = JSON.parseObject(dm.getString("details_tag")).getJSONArray("fields").getJSONObject(0);
        assertEquals("string", fnumber.getString("data_type"));
        assertEquals(3, JSON.parseObject(dm.getString("details_tag")).getJSONArray("operations").size());
        // As saved, org_in is multiple and year is single, and year keeps its integer type.
        List<Map<String, Object>> fields = Arrays.asList(IscxService.buildStructModelField("org_in", "org", "varchar"),
                IscxService.buildStructModelField("year", "year", "integer"));
        Object structId = IscxService.saveStructModel(IscxService.buildStructModelParams(0L, "S_param", "S", "", 1L, fields)).get("id");
        JSONArray saved = JSON.parseObject(QueryServiceHelper.queryOne("iscx_resource", "details_tag",
                new QFilter("id", "=", structId).toArray()).getString("details_tag")).getJSONArray("fields");
        assertEquals("1", saved.getJSONObject(0).getString("is_multiple"));
        assertEquals("0", saved.getJSONObject(1).getString("is_multiple"));
        assertEquals("integer", saved.getJSONObject(1).getString("data_type"));
        // Syncing registers the table under the epdm_epml_epm/TABLE/ path. An empty table name is
        // also accepted without an exception.
        IscxService.syncIscMetaData("t_tar");
        assertTrue(ISCDataCopyService.synced().contains("epdm_epml_epm/TABLE/t_tar"));
        IscxService.syncIscMetaData("");
    }
}
