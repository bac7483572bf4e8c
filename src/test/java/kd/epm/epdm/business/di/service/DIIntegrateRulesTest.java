/*
 * Runs integration schemes from start to end through the DiSeed helpers. Each test seeds a model,
 * import rows, a task and a scheme, then calls run(), which returns the execution record;
 * collectstatus "2" means success, and the log is passed as the failure text. The tests cover
 * clearing the target before the load (table and cube), the weight and sign of account rules,
 * entity range filters, special rules and star-to-default, undoing a failed combined rule, and the
 * layout of convert tables per product. Results are read back with rows, cells and converted.
 */
package kd.epm.epdm.business.di.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.bo.DIDimMappingBO;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

import static kd.epm.epdm.business.TestSeed.save;
import static kd.epm.epdm.business.di.service.DiSeed.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clearing the target before the load, convert tables, and the mapping rules runs rest on. */
class DIIntegrateRulesTest {

    @BeforeEach
    void boot() {
        // The in-memory database is reset and a current user set, since runs save records under
        // that user.
        DB.reset();
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Writes a preset row straight into the model table t_di_bm, fixed at FY2024, M01 and account
     * 1001, so clearing can be observed.
     */
    private static void bmRow(String entity, int amount) {
        DB.execute(ROUTE, "insert into t_di_bm values (1, 'FY2024', 'M01', ?, '1001', ?)", new Object[]{entity, amount});
    }

    /** A table target of an EMR relation model with pre-clear: rows in the task's clear range go, others stay. */
    @Test
    void emrRelationTableIsClearedInTheTaskRange() throws Exception {
        // model(true) sets up the relation model whose table t_di_bm the rows above go into.
        model(true);
        bmRow("E1", 99);
        bmRow("E3", 98);
        // One import row: org A, account 1001, amount 10.
        imp(r("A", "1001", 10));
        // The task targets data model 500 with pre-clear on, and its clear range covers entity E1
        // only.
        task("", 0L, "tartype", "other", "datamodetar", BusinessDataServiceHelper.loadSingle(500L, "epdm_dm"), "preclear", true,
                "clearrangevalue", entityRange("E1"));
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "amount", null);
        // Product "5" writes into a table; FY is a fixed target default, and A maps to E1 through
        // rule 1.
        scheme("", 0L, "5", null, Arrays.asList(ent, acc, amt, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "fy", "FY2024")),
                Arrays.asList(membs(ent, 1, "A", "E1"), membs(acc, 0, "*", "*"), membs(amt, 0, "*", "*")),
                "tarTable", "t_di_bm", "tarDBRoute", "epm");

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // E1's old 99 is replaced by the loaded 10, while E3's 98, outside the range, survives.
        assertEquals("[E1 10, E3 98]", Arrays.toString(rows("select * from t_di_bm order by entity").stream()
                .map(o -> o.get("entity") + " " + o.get("amount")).toArray()));
    }

    /** A budget cube with replace import: cells in the clear range go before the load, others stay (batches by dispatch). */
    @Test
    void budgetCubeIsClearedInTheReplaceRange() throws Exception {
        model(false);
        save("epbs_olapcell", "model", MODEL, "cube", "C1", "measure", "fmoney", "value", "99",
                "coord", "{\"Account\":\"1002\",\"Entity\":\"E1\",\"FY\":\"FY2024\",\"Period\":\"M01\"}");
        save("epbs_olapcell", "model", MODEL, "cube", "C1", "measure", "fmoney", "value", "98",
                "coord", "{\"Account\":\"1002\",\"Entity\":\"E3\",\"FY\":\"FY2024\",\"Period\":\"M01\"}");
        imp(r("A", "1001", 10));
        // importmode "1" is replace import, with the clear range limited to E1.
        task("eb", MODEL, "importmode", "1", "clearrangevalue", entityRange("E1"));
        cubeScheme("eb", 1.0, 1);

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // The E1 cell on account 1002 is cleared even though nothing loads on that account; E3
        // stays.
        assertEquals(Arrays.asList("Account:1001,Entity:E1,FY:FY2024,Period:M01=10", "Account:1002,Entity:E3,FY:FY2024,Period:M01=98"), cells());
    }

    /**
     * Cube scheme (product "1", measure from amt): A→E1 and B→E2. The only account rule maps 1001
     * to itself and carries the given weight and calculate value.
     */
    private static void cubeScheme(String app, double weight, int calculate) {
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        scheme(app, MODEL, "1", "amt", Arrays.asList(ent, acc, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")), Arrays.asList(membs(ent, 1, "A", "E1", 2, "B", "E2"),
                Collections.singletonMap(acc.getNumber(), Arrays.asList(memb(3, "1001", "1001", weight, calculate)))));
    }

    /** Weight and sign of an account rule scale the measure; a target outside the run's entity range is kept out with its message. */
    @Test
    void accountRuleScalesMeasureAndRangeFiltersEntities() throws Exception {
        model(false);
        imp(r("A", "1001", 10), r("A", "1001", 5), r("B", "1001", 7));
        task("eb", MODEL);
        cubeScheme("eb", 0.5, 2);

        DynamicObject rec = run("Entity", "E1");

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // (10 + 5) × 0.5 = 7.5, and calculate 2 makes it −7.5. The B row maps to E2, outside the
        // range, so no cell is written for it.
        assertEquals(Collections.singletonList("Account:1001,Entity:E1,FY:FY2024,Period:M01=-7.5"), cells());
        // Converted row 2 (the B row) carries the out-of-range message.
        assertEquals("目标“Entity维度”值不在过滤条件中。", converted().get(2).get("fmsg"));
    }

    /** Special combined rules each give a row of their own; with star-to-default an unknown member takes the default. */
    @Test
    void specialRulesSplitARowAndUnknownMembersTakeTheDefault() throws Exception {
        model(false);
        // Account 9999 has no member, so the star rule cannot place it without a default.
        imp(r("A", "9999", 10));
        task("eb", MODEL);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SPECIAL, "org", "Entity", null);
        DIDimMappingBO acc = dim(DimMappTypeEnum.SIMPLE, "acct", "Account", null);
        scheme("eb", MODEL, "1", "amt", Arrays.asList(ent, acc, dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Account", "1002"),
                dim(DimMappTypeEnum.TARGET_DEFAULT, "", "FY", "FY2024"), dim(DimMappTypeEnum.TARGET_DEFAULT, "", "Period", "M01")),
                Arrays.asList(membs(ent, 1, "A", "E1", 2, "A", "E2"), membs(acc, 0, "*", "*")));
        // Both flags are set straight in the scheme table: special rules give a row each, and the
        // unknown account takes the default 1002.
        DB.execute(ROUTE, "update t_epdm_discheme set fspecialmappingable = '1', fstartodefault = '1'");

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        // Both special rules match A, so the one import row yields two cells, E1 and E2, each 10.
        assertEquals(Arrays.asList("Account:1002,Entity:E1,FY:FY2024,Period:M01=10", "Account:1002,Entity:E2,FY:FY2024,Period:M01=10"), cells());
    }

    /** A combined rule that fails on its second target leaves nothing behind: the next rule gives both targets. */
    @Test
    void failedCombinedRuleLeavesNoTargetBehind() throws Exception {
        // The target table is created by hand, since this table scheme has no model.
        DB.execute(ROUTE, "create table t_di_tar (entity varchar(20), account varchar(20), amount decimal(20,2))");
        imp(r("A", "1001", 10));
        task("", 0L);
        DIDimMappingBO comb = dim(DimMappTypeEnum.COMBO, "org,acct", "entity,account", null);
        DIDimMappingBO amt = dim(DimMappTypeEnum.SIMPLE, "amt", "amount", null);
        // Combined rule 1 fills its first target but fails on its second. Rule 2 (*;*) then
        // supplies both targets, and no E1 part of rule 1 is left in the output.
        scheme("", 0L, "5", null, Arrays.asList(comb, amt), Arrays.asList(membs(comb, 1, "A;1001", "E1;*", 2, "*;*", "E2;ACC2"),
                membs(amt, 0, "*", "*")), "tarTable", "t_di_tar", "tarDBRoute", "epm");

        DynamicObject rec = run();

        assertEquals("2", rec.getString("collectstatus"), rec.getString("log"));
        assertEquals("[E2 ACC2 10]", Arrays.toString(rows("select * from t_di_tar").stream()
                .map(o -> o.get("entity") + " " + o.get("account") + " " + o.get("amount")).toArray()));
    }

    /** Convert tables of the EX and table products: typed target columns (and _sum for numbers), registered per period. */
    @Test
    void convertTablesPerProduct() {
        model(true);
        imp();
        // A preset field of model 500 gives entity a varchar length of 30, which shows up in the
        // EX convert table.
        save("epdm_dm_preset", "datamodel", 500L, "field", "entity", "datatype", "varchar", "datalen", 30);
        DIDimMappingBO ent = dim(DimMappTypeEnum.SIMPLE, "org", "Entity", null);
        scheme("emr", MODEL, "4", null, Arrays.asList(ent), Arrays.asList(membs(ent, 1, "A", "E1")));
        DB.execute(ROUTE, "create table t_di_tar (f_sys_primary varchar(36), entity varchar(20), amount decimal(20,2))");
        scheme("", 0L, "5", null, Arrays.asList(ent), Arrays.asList(membs(ent, 1, "A", "E1")), "tarTable", "t_di_tar", "tarDBRoute", "epm");

        // Every stored scheme gets a convert table named t_cp_ plus its product number, and a
        // level-table record for FY2024/M01 must exist afterwards.
        for (DynamicObject s : BusinessDataServiceHelper.load("epdm_discheme", "id,number,model,database,singlemetric,textfield,issrc,paramentry.paramname,paramentry.defaultvalue", null)) {
            String product = s.getDynamicObject("issrc").getString("number");
            // The table scheme has model 0, so it passes business model 0 and app ""; the EMR
            // scheme passes BIZ and "emr".
            DIDataHandleFactory.getDataHandleService(product).doCreate(Pair.onePair(IMP, "t_cp_" + product), s, "FY2024", "M01", s.getLong("model") == 0L ? 0L : BIZ, s.getLong("model") == 0L ? "" : "emr");
            assertTrue(DIIntegrationUtil.getLevelTable(s.getLong("id"), "FY2024", "M01").p1);
        }

        Map<String, String> ex = columns("t_cp_" + IntegrateProductEnum.DIMIDEXProduct.getNumber());
        // Sources end in _s and targets in _t, together with trace, execution, import, message and
        // status columns.
        assertEquals(new TreeSet<>(Arrays.asList("fidnew", "forg_s", "ffy_t", "fperiod_t", "fentity_t", "faccount_t", "famount_t", "ftraceid",
                "fexecuteid", "fimpid", "fmsg", "fmatchingstatus", "folapstatus")), new TreeSet<>(ex.keySet()));
        assertEquals("CHARACTER VARYING 30", ex.get("fentity_t"));
        assertTrue(ex.get("famount_t").startsWith("DECIMAL"), ex.get("famount_t"));
        assertEquals("BIGINT 64", ex.get("fimpid"));
        Map<String, String> table = columns("t_cp_" + IntegrateProductEnum.DITableProduct.getNumber());
        assertTrue(table.keySet().containsAll(Arrays.asList("fentity_t", "famount_t", "famount_sum", "forg_s")), table.toString());
        // The table product takes no target column for f_sys_primary, and only the numeric amount
        // gets a _sum column.
        assertFalse(table.containsKey("ff_sys_primary_t") || table.containsKey("fentity_sum"), table.toString());
    }

    /**
     * Maps each column name to "<type> <length>", for example "BIGINT 64".
     */
    private static Map<String, String> columns(String table) {
        return DIIntegrationUtil.getFieldInfo(ROUTE, table).stream()
                .collect(Collectors.toMap(FieldInfo::getFieldName, f -> f.getDataType() + " " + f.getDataLength()));
    }
}
