/*
 * Checks how ETL tasks are deployed. Each test seeds the store through EtlSeed and TestSeed, then
 * calls one EPDMETLTaskHelper deploy step on a task. It then reloads the task and checks the
 * entries, scripts, tables, data integration schemes and ISC resources that step wrote. Several
 * tests go on to build the task's flow through IscxService.deploy and inspect its nodes through
 * IscxServiceTest, so they rely on the helper's output being saved first. The only shared state is
 * the link id, which is rebuilt before every test.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.EtlSeed;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.IscxServiceTest;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.isc.server.ISCDataCopyService;

class EtlTaskDeployTest {
    /**
     * Id of the database link that EtlSeed.boot creates; every seeded task points its link at it.
     */
    private long link;

    @BeforeEach
    void boot() {
        // Reseeds before each test, so no test depends on rows left by another.
        link = EtlSeed.boot();
        // Seeds the catalog row under the helper's own ETL_CATEGORY_ID constant rather than a
        // generated id.
        TestSeed.save("iscx_catalog", "id", EPDMETLTaskHelper.ETL_CATEGORY_ID, "number", "ETL", "name", "ETL");
    }

    /**
     * Saves the object in place and reads the id back from that same object, so after the call the
     * caller's task already carries its id.
     */
    private static long saved(DynamicObject task) {
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }

    @Test
    void deploysTheMidTableOfAMultiDimensionalTarget() throws Exception {
        DynamicObject task = TestSeed.set(EtlSeed.task("T6", link), "tartype", "multids", "apptar", "eb");
        saved(task);
        EPDMETLTaskHelper.deployMultiDsTarget(task);
        DynamicObject saved = EtlSeed.load(task.getLong("id"));
        DynamicObject mid = saved.getDynamicObject("datamodelmid");
        // The mid model is numbered from the lower-cased task number, so T6 gives t_etl_t6,
        // followed by the suffix from MainModelCreateServiceHelper. The physical table checked
        // next has no suffix.
        assertEquals("t_etl_t6" + MainModelCreateServiceHelper.getTableNameSuffix(), mid.getString("number"));
        assertTrue(DB.exitsTable(EPDMConstant.getDBRoute(), "t_etl_t6"));
        // The src_to_mid entry maps the two data columns and then appends fid and fcreatetime.
        // mid_to_tar carries only the two data columns on to the target.
        assertEquals("[fnumber, famount, fid, fcreatetime]", columns(saved, "src_to_mid", "mid_tar_column"));
        assertEquals("[fnumber, famount]", columns(saved, "mid_to_tar", "mid2_src_column"));
        assertNotNull(EPDMETLTaskHelper.qryDefaultAggrModel());
        assertTrue(ISCDataCopyService.synced().contains("epdm_epml_epm/TABLE/" + mid.getString("number")));
        // the flow of such a task loads the mid table, groups and submits the DI task
        new IscxService().deploy(task.getLong("id"), FlowType.ManualTable);
        // Flow numbers are EPM_ plus the task number. The assertion reads the key order of the
        // nodes map as the order of the flow's steps.
        Map<String, Object> nodes = IscxServiceTest.nodes("EPM_T6");
        assertEquals("[EventModel.Manual, DataMapping.FieldMapping, DataMapping.ScriptMapping, DataLoad.TableAction, DataMapping.GroupingAggr, "
                + "DataLoad.ScriptBatchLoad]", nodes.keySet().toString());
        // The table-load node takes the mid model's id as a string, and the batch-load node takes
        // the default aggregation model's resource id.
        assertEquals(mid.getString("id"), IscxServiceTest.node("EPM_T6", "DataLoad.TableAction").get("input"));
        assertEquals(String.valueOf(EPDMETLTaskHelper.getDefaultAggrModelResId()), IscxServiceTest.node("EPM_T6", "DataLoad.ScriptBatchLoad").get("input"));
        assertTrue(((String) IscxServiceTest.node("EPM_T6", "DataLoad.ScriptBatchLoad").get("script"))
                .contains("invokeMicroService2(\"epm\", \"eb\", \"EpbsBizCommonMsService\", \"submitDITask\""));
    }

    /**
     * Joins one field of every row of an entry into a list string such as "[a, b]", so the
     * assertions check row order as well as values.
     */
    private static String columns(DynamicObject task, String entry, String field) {
        return task.getDynamicObjectCollection(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList()).toString();
    }

    /** A source from another data center's budget model, through the multi-dimensional query web API. */
    private DynamicObject budgetSource(String number, String... apiParams) {
        // The link reuses whichever isc_dum_link row queryOne returns first when given no filter.
        long olap = TestSeed.save("isc_database_link", "number", "dc2", "name", "DC2", "database_type", "KDB",
                "dum_link", QueryServiceHelper.queryOne("isc_dum_link", "id", null).get("id")).getLong("id");
        long ds = TestSeed.save("isc_data_source", "number", "ds2", "dblink", olap).getLong("id");
        // The web API is saved under a fixed id so deploysAMultiDimensionalScriptSource can check
        // that deployMultiDsSrc picked it.
        TestSeed.save("isc_apic_webapi", "id", 2190744244187084800L, "number", "api_query", "group", ds);
        // Model number M1 and business model number BM1 appear later inside the generated query
        // script.
        long multi = TestSeed.save("epdm_ds_multi", "number", "M", "app", "eb", "modelnum", "M1", "bizmodelnum", "BM1").getLong("id");
        // The task marks its source as another data center's and has no source data model.
        DynamicObject task = TestSeed.set(EtlSeed.task(number, link), "sourcetype", "multids", "appsrc", "eb", "linksrc", olap, "otherdc", true,
                "multidssrc", multi, "datamodesrc", null);
        for (String f : new String[]{"BudgetPeriod", "Entity"}) {
            TestSeed.row(task, "api_result", "result_field_name", f, "result_field_label", f, "result_data_type", "varchar");
        }
        // Each name adds an api_param row and a params row numbered in upper case with value X.
        // After deploy, params are numbered in lower case, so passing BudgetPeriod and Entity
        // gives budgetperiod and entity.
        for (String p : apiParams) {
            TestSeed.row(task, "api_param", "param_field_name", p, "param_field_label", p);
            TestSeed.row(task, "params", "param_number", p.toUpperCase(), "param_value", "X");
        }
        saved(task);
        return task;
    }

    @Test
    @SuppressWarnings("unchecked")
    void deploysAMultiDimensionalScriptSource() throws Exception {
        // T7 declares only Entity and not BudgetPeriod as a parameter, and deployMultiDsSrc
        // rejects it. T8 declares both and deploys.
        DynamicObject bad = budgetSource("T7", "Entity");
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.deployMultiDsSrc(bad));
        DynamicObject task = budgetSource("T8", "BudgetPeriod", "Entity");
        EPDMETLTaskHelper.deployMultiDsSrc(task);
        DynamicObject saved = EtlSeed.load(task.getLong("id"));
        assertEquals(2190744244187084800L, saved.getLong("webapi_id"));
        // Exactly one web API dependency is recorded, for the API seeded under the fixed id.
        assertEquals(1, saved.getDynamicObjectCollection("web_api_depends").size());
        assertEquals("[budgetperiod, entity]", columns(saved, "params", "param_number"));
        String script = saved.getString("query_script_tag");
        // The script text is matched with its exact spacing, so any change to the generated
        // whitespace fails these checks.
        assertTrue(script.contains("\"appNum\":\"eb\",  \"modelNum\":\"M1\",  \"parmas\":{    \"bizModelNumber\":\"BM1\""), script);
        // Entity is queried with scope 50 and the entity parameter. Year and Period both take the
        // budgetperiod parameter.
        assertTrue(script.contains("\"dim\":\"Entity\",        \"scope\":\"50\",        \"val\":params.entity"), script);
        assertTrue(script.contains("\"Year\":params.budgetperiod,      \"Period\":params.budgetperiod    }"), script);
        new IscxService().deploy(task.getLong("id"), FlowType.ManualTable);
        // In the flow, the manual event node carries the same script together with its web API
        // dependency, under the alias api_query.
        Map<String, Object> query = (Map<String, Object>) IscxServiceTest.node("EPM_T8", "EventModel.Manual").get("script_query");
        assertEquals(script, query.get("script"));
        assertEquals("api_query", ((List<Map<String, Object>>) query.get("webapi_depends")).get(0).get("depens_api_alias"));
    }

    @Test
    void deploysAMultiDimensionalLinkSource() {
        // A KD_OLAP link, model M1 and data struct 301 with the fields org and fmoney.
        long olap = TestSeed.save("isc_database_link", "number", "olap", "name", "OLAP", "database_type", "KD_OLAP").getLong("id");
        long model = TestSeed.save("epbs_model", "number", "M1", "name", "M1", "shownumber", "M1").getLong("id");
        EtlSeed.model(301L, "M1_struct", ResourceTypeEnum.DataStruct, "org:varchar", "fmoney:decimal");
        DynamicObject task = TestSeed.set(EtlSeed.task("T9", link), "sourcetype", "multids", "appsrc", "emr", "linksrc", olap, "modelsrc", model,
                "datamodesrc", 301L);
        TestSeed.row(task, "api_param", "param_field_name", "Year");
        saved(task);
        // With Year as the only parameter the deploy throws. Once Period is added it succeeds.
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.deployMultiDbLink(task));
        TestSeed.row(task, "api_param", "param_field_name", "Period");
        EPDMETLTaskHelper.deployMultiDbLink(task);
        // The deploy creates an epdm_dm numbered after the model, M1, typed as a data entity, with
        // the fields of struct 301 in their original order.
        DynamicObject entity = QueryServiceHelper.queryOne("epdm_dm", "id,type", new QFilter("number", "=", "M1").toArray());
        assertEquals(ResourceTypeEnum.DataEntity.getNumber(), entity.getString("type"));
        assertEquals("[org, fmoney]", DataModelServiceHelper.get().getDataModelFields(entity.getLong("id")).stream()
                .map(f -> ((JSONObject) f).getString("field")).collect(Collectors.toList()).toString());
    }

    @Test
    void deploysEntityAndBusinessObjectSources() throws Exception {
        DynamicObject bill = TestSeed.set(EtlSeed.task("T10", link), "sourcetype", "entity", "bizobject", "billentity");
        // The bill task is never saved. The deploy only acts on the source model EtlSeed.SRC,
        // retyping it as a data entity.
        EPDMETLTaskHelper.deployBillEntitySrc(bill);
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "type", new QFilter("id", "=", EtlSeed.SRC).toArray());
        assertEquals(ResourceTypeEnum.DataEntity.getNumber(), dm.getString("type"));
        assertEquals("decimal", DataModelServiceHelper.get().getDataModelFields(EtlSeed.SRC).getJSONObject(1).getString("data_type"));
        // A bill source with no source data model is refused.
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.deployBillEntitySrc(TestSeed.set(bill, "datamodesrc", null)));

        DynamicObject voucher = TestSeed.set(EtlSeed.task("T11", link), "sourcetype", "entity", "bizobject", "voucher");
        // A voucher source fails until a web API numbered epm_gl_query exists under a data source.
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.deployBizObjectSrc(voucher));
        long ds = TestSeed.save("isc_data_source", "number", "gl", "dblink", link).getLong("id");
        long api = TestSeed.save("isc_apic_webapi", "number", "epm_gl_query", "name", "gl", "group", ds).getLong("id");
        EPDMETLTaskHelper.deployBizObjectSrc(voucher);
        DynamicObject saved = EtlSeed.load(voucher.getLong("id"));
        assertEquals(api, saved.getDynamicObjectCollection("web_api_depends").get(0).getLong("depence_api_id"));
        String script = saved.getString("query_script_tag");
        // The script opens by declaring the task number and reads in batches of 100000.
        assertTrue(script.startsWith("var taskNumber=\"T11\";") && script.contains("size=100000"), script);
        // Enables pre-clearing with one fnumber = A range, then saves again so the flow deploy
        // reads these values.
        TestSeed.set(saved, "preclear", true, "clearrangevalue", "[{\"field\":\"fnumber\",\"compareType\":\"=\",\"value\":\"A\"}]");
        saved(saved);
        new IscxService().deploy(saved.getLong("id"), FlowType.ManualTable);
        // the GL query's output is saved as a model, which the mappings read
        assertEquals(script, IscxServiceTest.node("EPM_T11", "DataQuery.ScriptQuery").get("script"));
        // The script query's output becomes a resource numbered
        // EPM_T11_ScriptQuery_ScriptQuery_output, and both mapping nodes take that resource's id
        // as input.
        DynamicObject output = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter("number", "=", "EPM_T11_ScriptQuery_ScriptQuery_output").toArray());
        assertEquals(output.getString("id"), IscxServiceTest.node("EPM_T11", "DataMapping.FieldMapping").get("input"));
        assertEquals(output.getString("id"), IscxServiceTest.node("EPM_T11", "DataMapping.ScriptMapping").get("input"));
        // the voucher batches end at the first empty one; a loop with no combinations queries once
        assertTrue(script.contains("result=invoke_readdata(start,taskNumber,params,api_query,$src);\n            if(!result||result.data.dataList.length==0){return null;}"), script);
        // Cashflow regenerates the script on the same task. When there are no parameter
        // combinations, its else branch reads once with a null start, because index++==0 holds
        // only on the first pass.
        EPDMETLTaskHelper.deployBizObjectSrc(TestSeed.set(saved, "bizobject", "cashflow"));
        String cash = EtlSeed.load(voucher.getLong("id")).getString("query_script_tag");
        assertTrue(cash.contains("}else if(index++==0){\n            result=invoke_readdata(null,"), cash);
        // billentity is not a business object that deployBizObjectSrc accepts.
        assertThrows(KDBizException.class, () -> EPDMETLTaskHelper.deployBizObjectSrc(TestSeed.set(voucher, "bizobject", "billentity")));
    }

    @Test
    void savesTheDataIntegrationSchemeOfATask() {
        // A table target, aggregated by fnumber.
        DynamicObject table = TestSeed.set(EtlSeed.task("T12", link), "isaggr", true, "groupfield", "fnumber");
        saved(table);
        EPDMETLTaskHelper.deployMultiDsTarget(table);
        EPDMETLTaskHelper.saveDiConfig(table);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("epdm_discheme", new QFilter("number", "=", "T12").toArray());
        // A table target stores targtype 5, while the multi-dimensional task T13 below stores 1.
        assertEquals("5", scheme.getString("targtype"));
        // The parameter entries name the target table and route key, fnumber as the group field
        // and famount as the aggregated field, in that order.
        assertEquals("[tarTable=t_tar, tarDBRoute=" + EPDMConstant.getDBRoute().getRouteKey() + ", groupFieldList=fnumber, aggrFieldList=famount]",
                scheme.getDynamicObjectCollection("paramentry").stream().map(r -> r.getString("paramname") + "=" + r.getString("defaultvalue"))
                        .collect(Collectors.toList()).toString());
        QFilter[] byScheme = new QFilter("scheme", "=", scheme.getLong("id")).toArray();
        // The scheme gets a $metric$ base entry. Each dimension mapping pairs a column with the
        // same-named column, e.g. fnumber-fnumber.
        assertTrue(QueryServiceHelper.exists("epdm_dibaseentlist", new QFilter("number", "=", "$metric$").and("scheme", "=", scheme.getLong("id")).toArray()));
        assertEquals("[fnumber-fnumber, famount-famount]", QueryServiceHelper.query("epdm_didimmapping", "number", byScheme).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        DynamicObject multi = TestSeed.set(EtlSeed.task("T13", link), "tartype", "multids", "apptar", "eb");
        saved(multi);
        EPDMETLTaskHelper.deployMultiDsTarget(multi);
        EPDMETLTaskHelper.saveDiConfig(multi);
        assertEquals("1", QueryServiceHelper.queryOne("epdm_discheme", "targtype", new QFilter("number", "=", "T13").toArray()).getString("targtype"));
    }

    /** An EMR relation data set (FY, Period, Entity, Account, measure Amount) over t_bm: the scheme names the target dimensions; a run writes rows. */
    @Test
    void savesAndRunsTheSchemeOfAnEmrDataSetTarget() throws Exception {
        long m = TestSeed.save("epbs_model", "number", "M1", "name", "M1", "shownumber", "M1").getLong("id");
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        // Each entry is number:dimtype, so FY gets the Year type and Period the Period type.
        for (String d : new String[]{"FY:Year", "Period:Period", "Entity:Entity", "Account:Account"}) {
            TestSeed.row(domain, "dimensions", "number", d.split(":")[0], "dimtype", d.split(":")[1]);
        }
        saved(domain);
        // A data set of type 2 over data model 501, tied to model m and to the domain above.
        DynamicObject set = TestSeed.set(BusinessDataServiceHelper.newDynamicObject("emr_bizmodel"), "number", "BM1", "model", m, "type", "2",
                "datamodel", 501L, "businessdomainid", domain.getLong("id"));
        for (String d : new String[]{"FY", "Period", "Entity", "Account", "Amount"}) {
            // Amount is the only measure (mddimtype 3, NUMBER). The four others are STRING
            // dimensions.
            TestSeed.row(set, "dims", "number", d, "name", d, "mddimtype", "Amount".equals(d) ? "3" : "1", "datatype", "Amount".equals(d) ? "NUMBER" : "STRING");
        }
        saved(set);
        TestSeed.save("epdm_dm", "id", 501L, "number", "t_bm");
        // bizext holds the model id, 0 and the data set id, comma-joined; that is how the data
        // model is linked to model m and to data set BM1.
        TestSeed.save("epdm_datamodel", "id", 501L, "number", "t_bm", "table", "t_bm", "appid", "emr", "bizext", m + ",0," + set.getLong("id"));
        DB.execute(EPDMConstant.getDBRoute(), "create table t_bm (fid bigint, fy varchar(20), period varchar(20), entity varchar(20), account varchar(20), "
                + "amount decimal(20,2))");
        // Members A and B of Entity and 1001 of Account, so the mapped and fixed values exist as
        // members.
        for (String member : new String[]{"Entity:A", "Entity:B", "Account:1001"}) {
            TestSeed.save("epbs_member", "model", m, "dimension", member.split(":")[0], "number", member.split(":")[1]);
        }
        DynamicObject task = TestSeed.set(EtlSeed.task("T14", link), "tartype", "multids", "apptar", "emr", "modeltar", m, "bizmodeltarid", set.getLong("id"));
        // EtlSeed's default fields and mappings are cleared so that only the rows below drive the
        // scheme.
        task.getDynamicObjectCollection("tar_fields").clear();
        task.getDynamicObjectCollection("mapping_entries").clear();
        // fnumber feeds Entity and famount feeds the Amount measure. FY, Period and Account get
        // fixed values instead.
        TestSeed.row(task, "mapping_entries", "src_column", "fnumber", "tar_column", "Entity", "tar_desc", "Entity", "mappedtype", "1");
        for (String fixed : new String[]{"FY:FY2024", "Period:M01", "Account:1001"}) {
            TestSeed.row(task, "mapping_entries", "fixed_value", fixed.split(":")[1], "tar_column", fixed.split(":")[0], "mappedtype", "6");
        }
        TestSeed.row(task, "mapping_entries", "src_column", "famount", "tar_column", "Amount", "tar_desc", "Amount", "mappedtype", "3");
        saved(task);
        EPDMETLTaskHelper.deployMultiDsTarget(task);
        EPDMETLTaskHelper.saveDiConfig(task);

        DynamicObject scheme = QueryServiceHelper.queryOne("epdm_discheme", "id", new QFilter("number", "=", "T14").toArray());
        // Every dimension mapping must point at the id of the same-named data set dimension and be
        // typed as epbs_member.
        Map<String, Long> dimIds = set.getDynamicObjectCollection("dims").stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d.getLong("id")));
        QueryServiceHelper.query("epdm_didimmapping", "tarentry.tagdimensionnum,tarentry.tagdimension,tarentry.tagdimtype",
                new QFilter("scheme", "=", scheme.getLong("id")).toArray()).forEach(t -> {
            assertEquals(dimIds.get(t.getString("tarentry.tagdimensionnum")), (Long) t.getLong("tarentry.tagdimension"));
            assertEquals("epbs_member", t.getString("tarentry.tagdimtype"));
        });
        // Three mid-table rows in batch B1: A appears twice, with 10 and 5, and B once, with 7.
        DB.execute(EPDMConstant.getDBRoute(), "insert into t_etl_t14 (fid, fnumber, famount, fbatchno) values (1, 'A', 10, 'B1'), (2, 'A', 5, 'B1'), (3, 'B', 7, 'B1')");
        Map<String, Object> params = new HashMap<>();
        params.put("number", "T14");
        params.put("batchNo", "B1");
        // Submits by task number and batch through the epdm micro service. The work runs on
        // EpbsThreadPools, hence the wait of up to 30 s for idle.
        DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "submitDITask", params);
        assertTrue(EpbsThreadPools.awaitIdle(30000));
        // The two A rows sum to 15.00, B stays at 7.00, and each row gets the fixed FY2024, M01
        // and 1001. Ordering by entity keeps A first.
        assertEquals("FY2024 M01 A 1001 15.00;FY2024 M01 B 1001 7.00;", DB.query(EPDMConstant.getDBRoute(),
                "select fy, period, entity, account, amount from t_bm order by entity", rs -> {
                    StringBuilder rows = new StringBuilder();
                    while (rs.next()) {
                        rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(' ')
                                .append(rs.getString(4)).append(' ').append(rs.getBigDecimal(5)).append(';');
                    }
                    return rows.toString();
                }));
    }
}
