/*
 * Tests how CheckDBServiceHelper routes reads and writes of a check scene over epdm_balance.
 * Scenes made by CheckSeed.scene("model") go through the data-model CUD service. "form" scenes
 * take the ORM route, and so do model scenes once the CHECK_DB_ORM setting is true. Most tests
 * insert the same three balance rows through the helper. They then check queries, loads, counts,
 * updates, deletes, grouping, batched in-queries, physical-table reads and raw CUD rows. Results
 * are read back with QueryServiceHelper, independent of either route.
 */
package kd.epm.epdm.business.check.servicehelper;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest.SelectField;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.check.factory.orm.CheckORM;
import kd.epm.epdm.business.check.model.EpmlCheckBizTableRequest;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.util.CheckDBUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

class CheckDBServiceHelperTest {
    /**
     * Every scene in these tests uses the balance model type.
     */
    private static final CheckMainModelTypeEnum BAL = CheckMainModelTypeEnum.BALANCE;
    private DynamicObject cny;

    @BeforeEach
    void boot() {
        DB.reset();
        // The CNY row is kept so balances can refer to it and the physical-table query can filter
        // on its pk.
        cny = TestSeed.save("bd_currency", "number", "CNY", "name", "RMB");
    }

    private void seedRows(long scene) {
        // Rows: E1/1001 = 10 in CNY, E1/1002 = 5 with no currency, E2/1001 = 7 in CNY; the insert
        // must succeed before a test goes on.
        assertTrue(CheckDBServiceHelper.insert(new CheckBizModelMultParam(scene, BAL), Arrays.asList(CheckSeed.balance("E1", "1001", "10", cny),
                CheckSeed.balance("E1", "1002", "5", null), CheckSeed.balance("E2", "1001", "7", cny))).isSuccess());
    }

    /** entity/account -> closing amount, as stored. */
    private static String stored() {
        Map<String, String> m = new TreeMap<>();
        QueryServiceHelper.query("epdm_balance", "entity,account,endlocal", null).forEach(r ->
                m.put(r.getString("entity") + "/" + r.getString("account"), r.getBigDecimal("endlocal").stripTrailingZeros().toPlainString()));
        return m.toString();
    }

    private static CheckBizModelQueryParam param(long scene, QFilter... filters) {
        CheckBizModelQueryParam q = new CheckBizModelQueryParam(scene, BAL);
        q.setFilters(Arrays.asList(filters));
        return q;
    }

    private static List<String> values(List<Row> rows, Function<Row, Object> value) {
        // String.valueOf prints a null value as "null" instead of throwing.
        return rows.stream().map(r -> String.valueOf(value.apply(r))).collect(toList());
    }

    private static String amount(Object v) {
        // Same normalization for sums from either route, whatever their scale.
        return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void dbModeReadsWhatTheCudServiceWrote() {
        long scene = CheckSeed.scene("model");
        seedRows(scene);
        assertEquals("{E1/1001=10, E1/1002=5, E2/1001=7}", stored());

        CheckBizModelQueryParam q = param(scene, new QFilter("entity", "=", "E1"));
        // Descending account puts 1002 ahead of 1001, which load and queryOne below keep.
        q.setOrderBy("account desc");
        assertEquals(Arrays.asList("1002", "1001"), values(CheckDBServiceHelper.query(q), r -> r.get("account")));
        // Select keys are added after the first query, so load returns id, account and currency;
        // row 0 is E1/1002, which has no currency.
        q.getSelectFieldKeys().addAll(Arrays.asList("id", "account", "currency"));
        DynamicObjectCollection loaded = CheckDBServiceHelper.load(q);
        assertEquals(2, loaded.size());
        assertNull(loaded.get(0).get("currency"));
        assertEquals("RMB", loaded.get(1).getDynamicObject("currency").getString("name"));
        assertEquals("1002", CheckDBServiceHelper.queryOne(q).getString("account"));

        assertEquals(2, CheckDBServiceHelper.count(scene, BAL, Collections.singletonList(new QFilter("entity", "=", "E1"))));
        assertTrue(CheckDBServiceHelper.exists(scene, BAL, new QFilter("account", "=", "1002")));
        assertFalse(CheckDBServiceHelper.exists(scene, BAL, new QFilter("account", "=", "9")));
        // A null filter yields the keys of every row in the table.
        assertEquals(QueryServiceHelper.query("epdm_balance", "id", null).stream().map(r -> r.get("id")).collect(toSet()),
                new HashSet<>(CheckDBServiceHelper.queryPrimaryKeys(scene, BAL, null)));
    }

    @Test
    void dbModeUpdatesAndDeletesTheModelTable() {
        long scene = CheckSeed.scene("model");
        seedRows(scene);
        CheckBizModelMultParam mult = new CheckBizModelMultParam(scene, BAL);

        // The row is loaded directly and written back through the helper.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("epdm_balance", new QFilter("account", "=", "1002").toArray());
        row.set("endlocal", new BigDecimal("6"));
        assertTrue(CheckDBServiceHelper.update(mult, Collections.singletonList(row)).isSuccess());
        // The map update touches only E2's row: endlocal becomes 11.
        assertTrue(CheckDBServiceHelper.update(mult, Collections.singletonMap("endlocal", 11), new QFilter("entity", "=", "E2")).isSuccess());
        Map<String, Object> account = new HashMap<>();
        account.put("account", "2001");
        // Each pair applies its values to rows matching its filter: E1/1001 becomes 1 and E2's
        // account becomes 2001, giving the expected map.
        CheckDBServiceHelper.updateMult(mult, Arrays.asList(
                Pair.onePair(Collections.singletonMap("endlocal", 1), new QFilter("account", "=", "1001").and("entity", "=", "E1")),
                Pair.onePair(account, new QFilter("entity", "=", "E2"))));
        assertEquals("{E1/1001=1, E1/1002=6, E2/2001=11}", stored());
        // The partial updates left E2's currency untouched.
        assertEquals("RMB", BusinessDataServiceHelper.loadSingle("epdm_balance", new QFilter("entity", "=", "E2").toArray())
                .getDynamicObject("currency").getString("name"));

        CheckDBServiceHelper.delete(mult, Collections.singletonList(new EPDMFilter("entity", "=", "E1")));
        assertEquals("{E2/2001=11}", stored());
    }

    @Test
    void ormModeServesAFormRoute() {
        long scene = CheckSeed.sceneOnly("form");
        seedRows(scene);
        assertEquals("{E1/1001=10, E1/1002=5, E2/1001=7}", stored());

        // The last argument 2 limits the result to two rows; the substring skips the first line of
        // toString.
        try (DataSet ds = CheckDBServiceHelper.queryDataSet(scene, BAL, "account,entity", null, "account,entity", 2)) {
            assertEquals("[1001, E1]\n[1001, E2]", ds.toString().substring(ds.toString().indexOf('\n') + 1));
        }
        DynamicObject one = CheckDBServiceHelper.loadSingle(param(scene, new QFilter("account", "=", "1002")));
        // No period was passed to CheckSeed.balance, so 202401 is the period that seed row got.
        assertEquals("202401", one.getString("period"));
        assertEquals(2, CheckDBServiceHelper.count(scene, BAL, Collections.singletonList(new QFilter("account", "=", "1001"))));
        assertTrue(CheckDBServiceHelper.exists(scene, BAL, new QFilter("entity", "=", "E2")));

        CheckBizModelMultParam mult = new CheckBizModelMultParam(scene, BAL);
        one.set("endlocal", new BigDecimal("6"));
        // On the ORM route too, E1/1002 changes to 6 and E2's row goes.
        CheckDBServiceHelper.update(mult, Collections.singletonList(one));
        CheckDBServiceHelper.delete(mult, Collections.singletonList(new EPDMFilter("entity", "=", "E2")));
        assertEquals("{E1/1001=10, E1/1002=6}", stored());
    }

    @Test
    void theSettingTurnsAModelRouteToTheOrm() {
        long scene = CheckSeed.sceneOnly("model");
        // A model route from sceneOnly fails in the CUD call until the setting below is saved.
        KDBizException e = assertThrows(KDBizException.class, () -> seedRows(scene));
        assertTrue(e.getMessage().contains("调用数据模型增删改服务失败"), e.getMessage());

        // The global setting with model 0 turns the same scene to the ORM, and the same insert
        // then succeeds.
        TestSeed.save("epbs_paramsetting", "model", 0L, "number", "CHECK_DB_ORM", "value", "true");
        seedRows(scene);
        assertEquals("{E1/1001=10, E1/1002=5, E2/1001=7}", stored());
    }

    @Test
    void groupsWithSumsOrCountsInBothModes() {
        long scene = CheckSeed.scene("model");
        seedRows(scene);
        CheckBizModelQueryParam sum = new CheckBizModelQueryParam(scene, BAL);
        sum.getSelectFieldKeys().addAll(Arrays.asList("account", "endlocal"));
        sum.getGroupFields().add("account");
        sum.getSumFields().add("endlocal");
        sum.setOrderBy("account");
        CheckBizModelQueryParam count = new CheckBizModelQueryParam(scene, BAL);
        count.getSelectFieldKeys().add("entity");
        count.getGroupFields().add("entity");
        count.setOrderBy("entity");

        Function<Row, Object> sumRow = r -> r.get("account") + "=" + amount(r.get("endlocal"));
        // Sum by account: 1001 = 10 + 7 = 17. The count query has no sum field and gets a count
        // column per group: E1 has two rows.
        assertEquals(Arrays.asList("1001=17", "1002=5"), values(CheckDBServiceHelper.query(sum), sumRow));
        assertEquals(Arrays.asList("E1=2", "E2=1"), values(CheckDBServiceHelper.query(count), r -> r.get("entity") + "=" + r.get("count")));

        TestSeed.save("epbs_paramsetting", "model", 0L, "number", "CHECK_DB_ORM", "value", "true");
        // On the ORM route the sum query also answers the count, e.g. 1001 = 17 over 2 rows.
        assertEquals(Arrays.asList("1001=17/2", "1002=5/1"), values(CheckDBServiceHelper.query(sum), r -> sumRow.apply(r) + "/" + r.get("count")));
    }

    @Test
    void refusesAnUnroutedModelOrScene() {
        long scene = CheckSeed.scene("model");
        // The scene has no route for the voucher type; a null type is refused as well.
        KDBizException e = assertThrows(KDBizException.class, () -> CheckORM.create(scene, CheckMainModelTypeEnum.VOURCHER));
        assertEquals("未找到正确的路由信息", e.getMessage());
        assertThrows(KDBizException.class, () -> CheckORM.create(scene, null));
        // Scene 999 was never saved.
        e = assertThrows(KDBizException.class, () -> CheckDBServiceHelper.count(999L, BAL, Collections.emptyList()));
        assertEquals("对账场景999不存在。", e.getMessage());
    }

    @Test
    void batchQueryDetailDataSetUnionsItsBatches() {
        long scene = CheckSeed.scene("model");
        seedRows(scene);
        CheckDBServiceHelper.insert(new CheckBizModelMultParam(scene, BAL), Collections.singletonList(CheckSeed.balance("E3", "1003", "3", null)));
        // The property is set to 3 and cleared in finally, so later tests see its default.
        System.setProperty("orm.opt.in.maxsize", "3");
        try {
            // endlocal > 4 drops E3's 3, leaving E1/1001 = 10, E1/1002 = 5 and E2/1001 = 7.
            CheckBizModelQueryParam q = param(scene, new QFilter("endlocal", ">", 4));
            q.getSelectFieldKeys().addAll(Arrays.asList("entity", "account"));
            q.setOrderBy("account desc");
            List<String> rows;
            try (DataSet ds = CheckDBServiceHelper.batchQueryDetailDataSet("entity", Arrays.asList("E2", "E3", "E1"), q)) {
                rows = values(toRows(ds), r -> r.get("entity") + "/" + r.get("account"));
            }
            // The batches come back as one ordered result, with 1002 ahead of both 1001 rows.
            assertEquals(Arrays.asList("E1/1002", "E2/1001", "E1/1001"), rows);
            // An empty value list yields an empty DataSet rather than an error.
            try (DataSet ds = CheckDBServiceHelper.batchQueryDetailDataSet("entity", Collections.emptyList(), q)) {
                assertTrue(ds.isEmpty());
            }
        } finally {
            System.clearProperty("orm.opt.in.maxsize");
        }
    }

    private static List<Row> toRows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        // Each row goes through persistRow before it is added to the list.
        ds.forEachRemaining(r -> rows.add(CheckDBUtil.persistRow(r)));
        return rows;
    }

    @Test
    void queriesAPhysicalTable() {
        long scene = CheckSeed.scene("model");
        seedRows(scene);
        // LinkedHashSet keeps select order; faccount is aliased acc and fendlocal summed as total.
        Set<SelectField> selects = new LinkedHashSet<>(Arrays.asList(new SelectField("faccount", "acc"), new SelectField("fendlocal", "total", "SUM")));
        // Only the 1001 rows carry CNY, so grouping by faccount gives one row with 10 + 7 = 17.
        List<Row> rows = toRows(CheckDBServiceHelper.queryTableDataSet("t_epm_balance", "self", "epm", selects,
                Collections.singletonList(new QFilter("fcurrencyid", "=", cny.getPkValue())), "faccount", "faccount"));
        assertEquals(Collections.singletonList("1001=17"), values(rows, r -> r.get("acc") + "=" + amount(r.get("total"))));

        // The stream reads the whole table, all three seeded rows.
        List<Row> all = toRows(CheckDBServiceHelper.queryStream(new EpmlCheckBizTableRequest("t_epm_balance", "epm", "self")));
        assertEquals(3, all.size());
        assertEquals("202401", all.get(0).getString("fperiod"));

        // An unknown table fails with its name in the message.
        KDBizException e = assertThrows(KDBizException.class, () -> CheckDBServiceHelper.queryStream(new EpmlCheckBizTableRequest("t_nothing", "epm", "self")));
        assertTrue(e.getMessage().contains("t_nothing"), e.getMessage());
    }

    @Test
    void writesRowsByDataModelIdOnTheDefaultLinkAndRoute() {
        // The scene also creates data model CheckSeed.MODEL; null link and route fall back to the
        // defaults.
        CheckSeed.scene("model");
        Map<String, Object> r1 = new HashMap<>();
        r1.put("fid", 1L);
        r1.put("fentity", "E1");
        r1.put("faccount", "1001");
        r1.put("fendlocal", 2);
        // r2 copies r1 and changes only fid and faccount, so both rows have endlocal 2.
        Map<String, Object> r2 = new HashMap<>(r1);
        r2.put("fid", 2L);
        r2.put("faccount", "1002");
        assertTrue(CheckDBServiceHelper.insertCURDRows(CheckSeed.MODEL, null, null, Arrays.asList(r1, r2)).isSuccess());
        assertEquals("{E1/1001=2, E1/1002=2}", stored());

        // The in-list also names 9, which matches nothing.
        CheckDBServiceHelper.deleteCURDData(CheckSeed.MODEL, "self", "epm", Collections.singletonList(new EPDMFilter("faccount", "in", Arrays.asList("1002", "9"))));
        assertEquals("{E1/1001=2}", stored());
        // Null filters delete every row.
        CheckDBServiceHelper.deleteCURDData(CheckSeed.MODEL, "self", "epm", null);
        assertEquals("{}", stored());
    }

    @Test
    void aFailedCudCallThrows() {
        CheckSeed.scene("model");
        List<Map<String, Object>> rows = Collections.singletonList(Collections.singletonMap("faccount", "1001"));
        // Model 5 has no table; the service's code and message appear in braces.
        KDBizException e = assertThrows(KDBizException.class, () -> CheckDBServiceHelper.insertCURDRows(5L, "self", "epm", rows));
        assertTrue(e.getMessage().startsWith("调用数据模型增删改服务失败：{500 Data model 5 has no table.}"), e.getMessage());
        e = assertThrows(KDBizException.class, () -> CheckDBUtil.invokeDataModelCUDService("delete", Collections.singletonMap("CUDid", "none")));
        assertTrue(e.getMessage().contains("{500 No D request for this CUDid}"), e.getMessage());
        // An unknown column fails too, and after all three failures nothing is stored.
        assertThrows(KDBizException.class, () -> CheckDBServiceHelper.insertCURDRows(CheckSeed.MODEL, "self", "epm",
                Collections.singletonList(Collections.singletonMap("fnocolumn", "1"))));
        assertEquals("{}", stored());

        // After the reset only the data model remains, so with a null link no default connection
        // is found.
        DB.reset();
        TestSeed.save("epdm_datamodel", "id", CheckSeed.MODEL, "table", "t_epm_balance");
        e = assertThrows(KDBizException.class, () -> CheckDBServiceHelper.insertCURDRows(CheckSeed.MODEL, null, "epm", rows));
        assertEquals("未找到默认数据库连接。", e.getMessage());
    }
}
