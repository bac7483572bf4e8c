/*
 * Runs integration schemes into a plain table, an EMR business model and a consolidation cube,
 * then checks the written rows, the summing, the per-row messages and the batch status. Each test
 * seeds import rows, a task and a scheme through DiSeed, then run() goes through the whole flow
 * and returns the execution record. One test instead drives the match and output batch workers
 * directly, with dispatched messages. The error tests show that an unknown or disabled scheme is
 * refused before any record exists, and that a failing save ends both the batch and the run in
 * failure.
 */
package kd.epm.epdm.business.di.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;

import static kd.epm.epdm.business.TestSeed.save;
import static kd.epm.epdm.business.di.service.DiSeed.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs of a scheme from the ETL flow's entry into a table, a business data model and a cube; batch workers; errors. */
class DIIntegrateRunTest {
    /**
     * Besides the mapped columns, the target has fcollecttask, fbatchno and fcollecttime, which
     * the run fills with the task id, batch number and time.
     */
    private static final String TAR = "create table t_di_tar (entity varchar(20), account varchar(20), currency varchar(10), "
            + "amount decimal(20,2), fcollecttask varchar(30), fbatchno varchar(30), fcollecttime timestamp)";

    @BeforeEach
    void boot() {
        DB.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    /** Simple, combined, pass-through and fixed mappings into the table; amounts summed per group (read from f<col>_sum). */
    @Test
    void tableRunWritesMappedRowsSummedPerGroup() throws Exception {
        DB.execute(ROUTE, TAR);
        // A row outside the load, used to show that this table target is not cleared.
        DB.execute(ROUTE, "insert into t_di_tar (entity, amount) values ('OLD', 1)");
        // Z has no entity rule, so that row stays unmatched.
        imp(r("A", "1001", 10), r("A", "1001", 5), r("B", "1002", 7), r("Z", "1001", 3));
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "entity", null);
        // Combined account rule on org and account: A;1001→ACC1, *;1002→ACC2, and anything
        // else→ACC9.
        DIDimMappingBO acc = dim(DimMappTypeEnum.COMBO, "org,acct", "account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "amount", null);
        long taskId = task("", 0L, "preclear", true).getLong("id");
        scheme("", 0L, "5", null, Arrays.asList(ent, acc, amt, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "currency", "CNY")),
                Arrays.asList(membs(ent, 1, "A", "E1", 2, "B", "E2"), membs(acc, 3, "A;1001", "ACC1", 4, "*;1002", "ACC2", 5, "*;*", "ACC9"),
                        membs(amt, 0, "*", "*")),
                "tarTable", "t_di_tar", "tarDBRoute", "epm", "aggrFieldList", "amount", "groupFieldList", "entity,account,currency");

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // Two groups: E1/ACC1 = 10 + 5 = 15 and E2/ACC2 = 7; the Z row adds none.
        assertEquals(2, rec.getInt("datacount"));
        List<Map<String, Object>> out = rows("select * from t_di_tar where entity <> 'OLD' order by entity");
        assertEquals("[E1 ACC1 CNY 15 B1, E2 ACC2 CNY 7 B1]", Arrays.toString(out.stream().map(o -> o.get("entity") + " " + o.get("account") + " "
                + o.get("currency") + " " + o.get("amount") + " " + o.get("fbatchno")).toArray()));
        assertEquals(String.valueOf(taskId), out.get(0).get("fcollecttask"));
        // Only the first row's time is checked for being set; its value is not compared.
        assertNotNull(out.get(0).get("fcollecttime"));
        assertEquals(1, rows("select * from t_di_tar where entity = 'OLD'").size(), "a table target that is no EMR relation is not cleared");
        // Converted row 3 is the Z row: its source org is kept and matching status "0" marks it
        // unmatched.
        Map<String, Object> unmatched = converted().get(3);
        assertEquals("Z", unmatched.get("forg_s"));
        assertEquals("0", unmatched.get("fmatchingstatus"));
        // Every batch ends with status "1".
        assertTrue(QueryServiceHelper.query("epdm_dibatchstatus", "status", null).stream().allMatch(b -> "1".equals(b.getString("status"))));
    }

    /** Into the business data model (EMR): the measure is mapped like a dimension; rows that match no member carry their message. */
    @Test
    void exRunSavesRowsOfTheBusinessModel() throws Exception {
        model(true);
        // B/9999 passes the account star rule but has no Account member, so it fails with its own
        // message.
        imp(r("A", "1001", 10), r("A", "1001", 5), r("B", "1002", 7), r("Z", "1001", 3), r("B", "9999", 3));
        task("emr", MODEL);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "Amount", null);
        scheme("emr", MODEL, "4", null, Arrays.asList(ent, acc, amt, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")),
                Arrays.asList(membs(ent, 1, "A", "E1", 2, "B", "E2"), membs(acc, 0, "*", "*"), membs(amt, 0, "*", "*")));

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // A 10 and A 5 sum to 15 for E1/1001; FY and Period come from the target defaults.
        assertEquals("[FY2024 M01 E1 1001 15, FY2024 M01 E2 1002 7]", Arrays.toString(rows("select * from t_di_bm order by entity").stream()
                .map(o -> o.get("fy") + " " + o.get("period") + " " + o.get("entity") + " " + o.get("account") + " " + o.get("amount")).toArray()));
        List<Map<String, Object>> conv = converted();
        // The Z row fails on the entity rule, with no member match tried.
        assertEquals("目标“Entity维度”匹配失败。", conv.get(3).get("fmsg"));
        assertTrue(((String) conv.get(4).get("fmsg")).startsWith("目标维度“Account”不存在编码为“9999”的成员。"));
    }

    /** Groups whose members join to the same text ("A" "BC", "AB" "C") are summed and written apart. */
    @Test
    void tableGroupsWhoseMembersJoinAlikeStayApart() throws Exception {
        DB.execute(ROUTE, TAR);
        // A+BC and AB+C join to the same text; the expected sums (11 and 5) show the grouping
        // keeps them apart.
        imp(r("A", "BC", 10), r("AB", "C", 5), r("A", "BC", 1));
        task("", 0L);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "amount", null);
        scheme("", 0L, "5", null, Arrays.asList(ent, acc, amt), Arrays.asList(membs(ent, 0, "*", "*"), membs(acc, 0, "*", "*"), membs(amt, 0, "*", "*")),
                "tarTable", "t_di_tar", "tarDBRoute", "epm", "aggrFieldList", "amount", "groupFieldList", "entity,account");

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        assertEquals("[A BC 11, AB C 5]", Arrays.toString(rows("select * from t_di_tar order by entity").stream()
                .map(o -> o.get("entity") + " " + o.get("account") + " " + o.get("amount")).toArray()));
    }

    /** Into the cube of a consolidation model (batches through the application's proxy): one summed cell per coordinate. */
    @Test
    void cubeRunSavesSummedCells() throws Exception {
        model(false);
        imp(r("A", "1001", 10), r("A", "1001", 5), r("B", "1002", 7), r("Z", "1001", 3));
        task("bcm", MODEL);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        scheme("bcm", MODEL, "1", "amt", Arrays.asList(ent, acc, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")), Arrays.asList(membs(ent, 1, "A", "E1", 2, "B", "E2"), membs(acc, 0, "*", "*")));

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        assertEquals(Arrays.asList("Account:1001,Entity:E1,FY:FY2024,Period:M01=15", "Account:1002,Entity:E2,FY:FY2024,Period:M01=7"), cells());
        assertEquals(2, rec.getInt("datacount"));
    }

    /** Cells whose members join alike (Entity 1 with Account 11, Entity 11 with Account 1) are summed apart. */
    @Test
    void cubeCellsWhoseMembersJoinAlikeStayApart() throws Exception {
        model(false);
        // Account members 1 and 11 exist, so both import accounts resolve.
        save("epbs_member", "model", MODEL, "dimension", "Account", "number", "1");
        save("epbs_member", "model", MODEL, "dimension", "Account", "number", "11");
        imp(r("A", "11", 10), r("B", "1", 5));
        task("bcm", MODEL);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        // A maps to Entity "1" and B to Entity "11", giving the coordinates 1/11 and 11/1, which
        // join alike.
        scheme("bcm", MODEL, "1", "amt", Arrays.asList(ent, acc, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")), Arrays.asList(membs(ent, 1, "A", "1", 2, "B", "11"), membs(acc, 0, "*", "*")));

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // Each cell keeps its own amount: Entity 1/Account 11 = 10 and Entity 11/Account 1 = 5.
        assertEquals(Arrays.asList("Account:1,Entity:11,FY:FY2024,Period:M01=5", "Account:11,Entity:1,FY:FY2024,Period:M01=10"), cells());
    }

    /** One match batch, then one output batch, each handed to the consumer as a message; each ends its batch status. */
    @Test
    void batchWorkersMatchAndOutputOneBatch() {
        DB.execute(ROUTE, TAR);
        imp(r("A", "1001", 10), r("A", "1001", 5));
        task("", 0L);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "entity", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "amount", null);
        scheme("", 0L, "5", null, Arrays.asList(ent, amt), Arrays.asList(membs(ent, 1, "A", "E1"), membs(amt, 0, "*", "*")),
                "tarTable", "t_di_tar", "tarDBRoute", "epm");
        long schemeId = QueryServiceHelper.queryOne("epdm_discheme", "id", null).getLong("id");
        long exeId = 77L;
        // Two pending ("0") batch status rows of execution 77, one for the match mark and one for
        // the output mark.
        save("epdm_dibatchstatus", "executeid", exeId, "mark", "m1", "batchnumber", 1, "status", "0");
        save("epdm_dibatchstatus", "executeid", exeId, "mark", "m2", "batchnumber", 1, "status", "0");

        // The match batch must run first, since it creates the convert table that the output batch
        // reads; its name is then taken from epdm_ditableroute.
        consume(schemeId, exeId, "match", "m1", 0, null);
        String convertTable = QueryServiceHelper.queryOne("epdm_ditableroute", "comptable", null).getString("comptable");
        consume(schemeId, exeId, "output", "m2", 1000000, convertTable);

        assertEquals(2, converted().size());
        // This scheme has no group or aggregate lists, so the two rows are written separately (10
        // and 5), not summed.
        assertEquals("[10, 5]", Arrays.toString(rows("select amount from t_di_tar where entity = 'E1' order by amount desc").stream().map(o -> o.get("amount")).toArray()));
        // Both batches end with status "1" and a data size of 2.
        for (DynamicObject b : QueryServiceHelper.query("epdm_dibatchstatus", "status,datasize", null)) {
            assertEquals("1", b.getString("status"));
            assertEquals(2, b.getInt("datasize"));
        }
    }

    /**
     * Builds the two-part message the worker expects (contentMap and paramMap), serializes it, and
     * dispatches it to EtlTaskMsService.exeDIIntegrationBat.
     */
    private static void consume(long schemeId, long exeId, String type, String mark, int offset, String convertTable) {
        Map<String, Object> content = new HashMap<>();
        content.put("modelId", 0L);
        content.put("busModelId", 0L);
        content.put("schemeId", schemeId);
        content.put("schemeName", "T1");
        content.put("app", "");
        content.put("batNo", "B1");
        Map<String, Object> param = new HashMap<>();
        param.put("exeId", exeId);
        param.put("offset", offset);
        param.put("batchNumber", 1);
        param.put("mark", mark);
        param.put("batchType", type);
        param.put("convertTable", convertTable);
        Map<String, Map<String, Object>> msg = new HashMap<>();
        msg.put("contentMap", content);
        msg.put("paramMap", param);
        DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService", "exeDIIntegrationBat", ObjectSerialUtil.toByteSerialized(msg));
    }

    /** A task without scheme, or with a disabled one, is refused before anything is queued. */
    @Test
    void unknownOrDisabledSchemeIsRefused() {
        imp(r("A", "1001", 10));
        // With no task seeded the run is refused; only the type of the exception is checked here.
        assertThrows(KDBizException.class, DiSeed::run);
        task("", 0L);
        // A task whose scheme T1 does not exist gets the same message as a disabled scheme.
        assertEquals("集成方案“T1”不存在或未启用。", assertThrows(KDBizException.class, DiSeed::run).getMessage());
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "entity", null);
        scheme("", 0L, "5", null, Arrays.asList(ent), Arrays.asList(membs(ent, 1, "A", "E1")));
        // fstatus '0' disables the scheme that was just saved.
        DB.execute(ROUTE, "update t_epdm_discheme set fstatus = '0'");
        assertEquals("集成方案“T1”不存在或未启用。", assertThrows(KDBizException.class, DiSeed::run).getMessage());
        // No execution record was written, so the refusal comes before anything is queued.
        assertFalse(QueryServiceHelper.exists("epdm_dischemeexecuterec", new QFilter[0]));
    }

    /** The model's table is gone: the output batch ends FAIL with the save's message, and the run reports it. */
    @Test
    void failedOutputEndsBatchAndRunInFail() throws Exception {
        model(true);
        imp(r("A", "1001", 10));
        task("emr", MODEL);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "Amount", null);
        scheme("emr", MODEL, "4", null, Arrays.asList(ent, acc, amt, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")),
                Arrays.asList(membs(ent, 1, "A", "E1"), membs(acc, 0, "*", "*"), membs(amt, 0, "*", "*")));
        // Dropping the model's table makes the output save fail.
        DB.execute(ROUTE, "drop table t_di_bm");

        DynamicObject rec = run();

        DynamicObject bat = QueryServiceHelper.queryOne("epdm_dibatchstatus", "status,msg", null);
        // The batch ends with status "2" and the run with collectstatus "3"; both messages name
        // the missing table.
        assertEquals("2", bat.getString("status"));
        assertTrue(bat.getString("msg").contains("t_di_bm"), bat.getString("msg"));
        assertEquals("3", rec.getString("collectstatus"));
        assertTrue(rec.getString("log").contains("t_di_bm"), rec.getString("log"));
    }
}
