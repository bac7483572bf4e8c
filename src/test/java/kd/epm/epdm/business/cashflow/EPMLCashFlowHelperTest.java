/*
 * Tests the static helpers behind the cash-flow list. Common base-data filters are rewritten into
 * filters epdm_cashflow can run, and filter columns get their defaults. Other helpers add a
 * currency column, fill reference fields with names, cache the row type in a page cache and export
 * the list to xlsx. The data is the balance seed plus a period for the current month, two
 * cash-flow items, and preset model 1003 whose fields fentity, fcurrency and fcashflowitem refer
 * to bos_org, bd_currency and gl_cashflowitem. Three flow rows follow, O1 having CF01 in two
 * periods.
 */
package kd.epm.epdm.business.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.balance.Seed;

class EPMLCashFlowHelperTest {
    private static final long DM = 1003L;

    @BeforeEach
    void seed() {
        DB.reset();
        Seed.balanceBase();
        // Period 33 is numbered with the current year and month, and it is the default the period
        // column is expected to get below.
        TestSeed.save("bd_period", "id", 33L, "number", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")));
        TestSeed.save("gl_cashflowitem", "number", "CF01", "name", "Sales receipts");
        TestSeed.save("gl_cashflowitem", "number", "CF02", "name", "Purchases paid");
        Seed.presetModel(DM, "t_epm_cashflow");
        Seed.preset(DM, "Title", "fentity", "Org", "bos_org");
        Seed.preset(DM, "Title", "fcurrency", "Currency", "bd_currency");
        Seed.preset(DM, "Line", "fcashflowitem", "Item", "gl_cashflowitem");
        flow("O1", "202402", "CF01", "CNY", 10);
        flow("O2", "202402", "CF02", "USD", 20);
        flow("O1", "202401", "CF01", "CNY", 5);
    }

    private static void flow(String org, String period, String item, String currency, int amount) {
        TestSeed.save("epdm_cashflow", "entity", org, "period", period, "cashflowitem", item, "currency", currency, "amount", new BigDecimal(amount));
    }

    private static List<String> keysOf(QFilter... filters) {
        // Sorted by period, then entity, so the key order in the assertions is fixed.
        return QueryServiceHelper.query("epdm_cashflow", "entity,period,cashflowitem", filters, "period,entity").stream()
                .map(f -> f.getString("entity") + "/" + f.getString("period") + "/" + f.getString("cashflowitem")).collect(Collectors.toList());
    }

    private static ListColumn column(String key) {
        ListColumn c = new ListColumn();
        c.setListFieldKey(key);
        return c;
    }

    @Test
    void turnsTheCommonFiltersIntoCashFlowFiltersAndSetsTheirDefaults() {
        // Period id 32 is 202402 and USD is only on O2's row, so one key remains.
        QFilter[] filters = {new QFilter("periodbasefilter.id", "=", 32L), new QFilter("currencybasefilter.number", "=", "USD")};
        // The filters are rewritten in the array itself, which is then passed straight to the
        // query.
        EPMLCashFlowHelper.dealCommonBaseDataFilter(filters);
        assertEquals(Arrays.asList("O2/202402/CF02"), keysOf(filters));

        // Entity O1, item name "Sales receipts" given on the cashflowitem field, and item number
        // not CF02: both O1 rows match, 202401 before 202402.
        QFilter[] byItemName = {new QFilter("entitybasefilter.number", "in", Arrays.asList("O1")), new QFilter("cashflowitem", "=", "Sales receipts"),
                new QFilter("cashflowitembasefilter.number", "!=", "CF02")};
        EPMLCashFlowHelper.dealCommonBaseDataFilter(byItemName);
        assertEquals(Arrays.asList("O1/202401/CF01", "O1/202402/CF01"), keysOf(byItemName));

        List<FilterColumn> columns = Arrays.asList(new CommonBaseDataFilterColumn("periodbasefilter.id"),
                new CommonBaseDataFilterColumn("currencybasefilter.id"), new CommonBaseDataFilterColumn("entitybasefilter.id"));
        EPMLCashFlowHelper.initCommonFilterColumnsDefaultValue(columns);
        // Defaults come back as id strings: period 33 (current month), currency 41 (CNY), and none
        // for entity.
        assertEquals(Arrays.asList("33", "41", null), columns.stream().map(c -> ((CommonBaseDataFilterColumn) c).getDefaultValue()).collect(Collectors.toList()));
    }

    @Test
    void decoratesTheListColumnsAndPage() {
        List<IListColumn> columns = new ArrayList<>(Arrays.asList(column("entity"), column("period"), column("cashflowitem"), column("amount")));
        // The list is changed in place, so it must be mutable; currency is inserted right after
        // entity.
        EPMLCashFlowHelper.addUserPresetToCol(columns);
        assertEquals("entity,currency,period,cashflowitem,amount", columns.stream().map(IListColumn::getFieldName).collect(Collectors.joining(",")));
        // The inserted column can be filtered and sorted.
        assertTrue(((ListColumn) columns.get(1)).isColumnFilter() && ((ListColumn) columns.get(1)).isColumnOrder());

        // Ordered by entity, so index 1 is O2's row.
        DynamicObjectCollection page = QueryServiceHelper.query("epdm_cashflow", "entity,period,cashflowitem,cashflowitemname,currency,currencybasefilter",
                new QFilter("period", "=", "202402").toArray(), "entity");
        // After both calls, O2's row has the item name from gl_cashflowitem, currencybasefilter as
        // the USD object with id 42, and the org name in entity, while cashflowitem keeps its
        // number CF02.
        EPMLCashFlowHelper.queryNoAliasField(page);
        EPMLCashFlowHelper.convertRefField(page);
        DynamicObject o2 = page.get(1);
        assertEquals("Purchases paid", o2.get("cashflowitemname"));
        assertEquals(42L, o2.getDynamicObject("currencybasefilter").getLong("id"));
        assertEquals("Org two", o2.get("entity"));
        assertEquals("CF02", o2.get("cashflowitem"));

        FormView view = new FormView("epdm_cashflow");
        // The cached type must give back the same property names in the same order.
        EPMLCashFlowHelper.setCacheDynType(view.getPageCache(), page.getDynamicObjectType());
        assertEquals(page.getDynamicObjectType().getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList()),
                EPMLCashFlowHelper.getCacheDynType(view.getPageCache()).getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList()));
    }

    @Test
    void exportsTheListWithTheItemNames() throws Exception {
        FormView view = new FormView("epdm_cashflow");
        BillList list = view.addControl(new BillList("billlistap", MetadataServiceHelper.getDataEntityType("epdm_cashflow"),
                Arrays.asList(column("entity"), column("cashflowitem"), column("cashflowitemname"))));
        // The period filter sits on the list, and dealCommonBaseDataFilter is handed to export to
        // rewrite it, so the 202401 row drops out.
        list.getFilterParameter().getQFilters().add(new QFilter("periodbasefilter.number", "=", "202402"));

        EPMLCashFlowHelper.export(list, EPMLCashFlowHelper::dealCommonBaseDataFilter, true, null, null);

        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new File(URI.create(view.getDownloads().get(0))))) {
            for (Row row : book.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                // Every cell is read as a string, header included.
                row.forEach(c -> line.append(c.getStringCellValue()).append('|'));
                rows.add(line.toString());
            }
        }
        // The header row stays first and only the data rows are sorted, so the check does not
        // depend on export order.
        rows.subList(1, rows.size()).sort(null);
        assertEquals(Arrays.asList("entity|cashflowitem|cashflowitemname|", "Org one|CF01|Sales receipts|", "Org two|CF02|Purchases paid|"), rows);
    }
}
