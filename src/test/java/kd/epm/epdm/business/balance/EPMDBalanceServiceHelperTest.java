/*
 * Checks EPMDBalanceServiceHelper end to end. It covers converting the common base-data filters
 * into filters on epdm_balance, adding preset columns and reference values to a list page, and
 * reading one balance row and two parameter switches. It also covers exporting the list to an
 * Excel download and filling currency ids on raw table rows. Every test starts from a reset
 * database seeded with base data, two accounts, preset model DM with two presets, and five balance
 * rows.
 */
package kd.epm.epdm.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDBalanceConstant;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.TestSeed;

class EPMDBalanceServiceHelperTest {
    /**
     * Model id given to both preset seeding calls.
     */
    private static final long DM = 1002L;

    @BeforeEach
    void seed() {
        // Reset first so rows from an earlier test cannot change key sets or counts.
        DB.reset();
        Seed.balanceBase();
        TestSeed.save("bd_accountview", "number", "1001", "name", "Cash");
        TestSeed.save("bd_accountview", "number", "2001", "name", "Loans");
        Seed.presetModel(DM, "t_epm_balance");
        Seed.preset(DM, "Title", "fentity", "Org", "bos_org");
        Seed.preset(DM, "Line", "faccount", "Account", "bd_accountview");
        // Two O1 rows for 202402 differ only in currency, USD and empty, and the export test
        // expects both.
        balance("O1", "202401", "1001", "CNY");
        balance("O1", "202402", "1001", "USD");
        balance("O2", "202402", "2001", "CNY");
        balance("O1", "202403", "1001", "CNY");
        balance("O1", "202402", "1001", "");
    }

    private static DynamicObject balance(String org, String period, String account, String currency) {
        return TestSeed.save("epdm_balance", "sourcetype", "compute", "entity", org, "period", period, "account", account, "currencystr", currency);
    }

    /**
     * Keys are entity/period/currency in a TreeSet, so results compare as a sorted, duplicate-free
     * string.
     */
    private static Set<String> keysOf(QFilter... filters) {
        Set<String> keys = new TreeSet<>();
        QueryServiceHelper.query("epdm_balance", "entity,period,account,currencystr", filters)
                .forEach(b -> keys.add(b.getString("entity") + "/" + b.getString("period") + "/" + b.getString("currencystr")));
        return keys;
    }

    private static ListColumn column(String key) {
        ListColumn c = new ListColumn();
        c.setListFieldKey(key);
        return c;
    }

    @Test
    void turnsTheCommonFiltersIntoBalanceFilters() {
        // After conversion, the period range 202401 to 202402, the account pattern and the USD
        // currency leave only O1/202402/USD.
        QFilter[] filters = {new QFilter("entitybasefilter.id", "in", Arrays.asList(11L)),
                new QFilter("periodbasefilterstart.number", "=", "202401"), new QFilter("periodbasefilterend.number", "=", "202402"),
                new QFilter("accountbasefilter.number", "like", "%00%").and("currency.number", "=", "USD")};
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(filters);
        assertEquals("[O1/202402/USD]", keysOf(filters).toString());

        // A currency null check is moved onto the currencystr property.
        QFilter[] noCurrency = {new QFilter("currency", "is null", null), new QFilter("periodbasefilterend.number", "=", "202401")};
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(noCurrency);
        assertEquals("currencystr", noCurrency[0].getProperty());

        // An unknown org number must match nothing rather than drop the condition.
        QFilter[] unknownOrg = {new QFilter("entitybasefilter.number", "=", "O9")};
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(unknownOrg);
        assertTrue(keysOf(unknownOrg).isEmpty());

        // A like on entity matches org names, and only O2's qualifies.
        QFilter[] byOrgName = {new QFilter("entity", "like", "%two%")};
        EPMDBalanceServiceHelper.dealCommonBaseDataFilter(byOrgName);
        assertEquals("[O2/202402/CNY]", keysOf(byOrgName).toString());
    }

    @Test
    void decoratesTheListColumnsAndPage() {
        // Four placeholder columns: the Org preset lands at index 3, shifting d right, with its
        // caption from the preset and filter and order enabled; the Account preset ends at index
        // 5.
        List<IListColumn> columns = new ArrayList<>(Arrays.asList(column("a"), column("b"), column("c"), column("d")));
        EPMDBalanceServiceHelper.addUserPresetToCol(columns);
        ListColumn org = (ListColumn) columns.get(3);
        assertEquals("entity", org.getFieldKey());
        assertEquals("Org", org.getCaption().getLocaleValue());
        assertTrue(org.isColumnFilter() && org.isColumnOrder());
        assertEquals("account", ((ListColumn) columns.get(5)).getFieldKey());

        // A hand-built page type holding just the properties the two decorators read and write.
        DynamicObjectType type = new DynamicObjectType("epdm_balance");
        for (String p : new String[]{"entity", "account", "accountname", "currencystr", "basecurrencystr", "currency", "basecurrency"}) {
            type.registerSimpleProperty(new DynamicSimpleProperty(p, Object.class, null));
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (String[] row : new String[][]{{"O1", "1001", "USD", "CNY"}, {"O2", "2001", "CNY", ""}}) {
            DynamicObject o = page.addNew();
            o.set("entity", row[0]);
            o.set("account", row[1]);
            o.set("currencystr", row[2]);
            o.set("basecurrencystr", row[3]);
        }
        // Account names come from the seeded accounts by number. Currency codes then become
        // reference objects: USD gets the key 42 that the fill test also expects for USD, and an
        // empty base currency becomes null. Entity shows the org name while account keeps its
        // number.
        EPMDBalanceServiceHelper.addAccountNameToDy(page, "accountname");
        EPMDBalanceServiceHelper.convertRefField(page);
        assertEquals("Cash", page.get(0).get("accountname"));
        assertEquals("Loans", page.get(1).get("accountname"));
        assertEquals(42L, page.get(0).getDynamicObject("currency").getPkValue());
        assertEquals("CNY", page.get(0).getDynamicObject("basecurrency").getString("number"));
        assertNull(page.get(1).get("basecurrency"));
        assertEquals("Org one", page.get(0).get("entity"));
        assertEquals("1001", page.get(0).get("account"));
    }

    @Test
    void readsABalanceRowAndTheSwitches() {
        // A freshly saved row reports COMPUTE, and id -1, which matches no row, gives null for
        // both reads.
        Object id = balance("O2", "202401", "2001", "CNY").getPkValue();
        assertEquals(EPMDBalanceConstant.SourceType.COMPUTE, EPMDBalanceServiceHelper.getBalaceSourceType(id));
        assertEquals("O2", EPMDBalanceServiceHelper.getBalanceById(id, "entity,period").getString("entity"));
        assertNull(EPMDBalanceServiceHelper.getBalanceById(-1L, "entity"));
        assertNull(EPMDBalanceServiceHelper.getBalaceSourceType(-1L));

        // Both switches read epbs_paramsetting rows with model 0; before any row exists, the group
        // switch is false.
        assertFalse(EPMDBalanceServiceHelper.isEpmlBalanceListGroup());
        TestSeed.save("epbs_paramsetting", "model", 0L, "number", "EpmlBalanceListGroup", "value", "true");
        TestSeed.save("epbs_paramsetting", "model", 0L, "number", "EpmlListShowSchemeF7", "value", "false");
        assertTrue(EPMDBalanceServiceHelper.isEpmlBalanceListGroup());
        assertFalse(EPMDBalanceServiceHelper.isEpmlListShowSchemeF7());
    }

    @Test
    void exportsTheListWithTheAccountNames() throws Exception {
        // A bill list with four columns and two filters, O1 through entitybasefilter and period
        // 202402; the converter is passed as a method reference.
        FormView view = new FormView("epdm_balance");
        BillList list = view.addControl(new BillList("billlistap", MetadataServiceHelper.getDataEntityType("epdm_balance"),
                Arrays.asList(column("entity"), column("account"), column("accountname"), column("currencystr"))));
        list.getFilterParameter().getQFilters().add(new QFilter("entitybasefilter.number", "=", "O1"));
        list.getFilterParameter().getQFilters().add(new QFilter("period", "=", "202402"));

        EPMDBalanceServiceHelper.export(list, EPMDBalanceServiceHelper::dealCommonBaseDataFilter, true, null, null);

        assertEquals(1, view.getDownloads().size());
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new File(URI.create(view.getDownloads().get(0))))) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                StringBuilder line = new StringBuilder();
                row.forEach(c -> line.append(c.getStringCellValue()).append('|'));
                rows.add(line.toString());
            }
        }
        // Data rows are sorted below the header so the check does not depend on export order: U
        // sorts before |, so the USD row comes first.
        rows.subList(1, rows.size()).sort(null);
        assertEquals(Arrays.asList("entity|account|accountname|currencystr|", "Org one|1001|Cash|USD|", "Org one|1001|Cash||"), rows);
    }

    @Test
    void fillsTheCurrencyIdsOfLegacyRows() throws InterruptedException {
        List<Object[]> rows = new ArrayList<>();
        // 1003 rows with currency id 0: i from 0 to 1000 gives 1001 CNY rows, 1001 is USD and 1002
        // is the unknown code XXX.
        for (int i = 0; i < 1003; i++) {
            rows.add(new Object[]{1000L + i, i == 1001 ? "USD" : i == 1002 ? "XXX" : "CNY"});
        }
        DB.executeBatch(DBRoute.of("epdm"), "INSERT INTO t_epm_balance (fid, fcurrency, fcurrencyid) VALUES (?, ?, 0)", rows);
        // The fill is waited on by letting the thread pool go idle, for at most 10000 ms, before
        // the table is read.
        EPMDBalanceServiceHelper.fillCurrencyId();
        assertTrue(EpbsThreadPools.awaitIdle(10000));

        Set<String> filled = new TreeSet<>();
        // fid below 5000 covers every inserted id, 1000 through 2002.
        DB.query(DBRoute.of("epdm"), "SELECT fcurrency, fcurrencyid, COUNT(*) n FROM t_epm_balance WHERE fid < 5000 GROUP BY fcurrency, fcurrencyid", rs -> {
            while (rs.next()) {
                filled.add(rs.getString(1) + "=" + rs.getLong(2) + "x" + rs.getInt(3));
            }
            return null;
        });
        // All 1001 CNY rows get 41, the USD row gets 42, and the unknown code gets -1.
        assertEquals("[CNY=41x1001, USD=42x1, XXX=-1x1]", filled.toString());
    }
}
