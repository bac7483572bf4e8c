/*
 * Tests the static helpers of EPMDVoucherServiceHelper that serve the voucher list. These helpers
 * widen the select string, fill display values onto a page of list rows, and rewrite list filters
 * into forms that use ids and numbers. They also export the selected vouchers to a workbook, with
 * the user's field and row permissions applied. Every test seeds the voucher rows through
 * VoucherSeed. The page or BillList a test builds is then passed to the helper being tested.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.form.FormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCacheHelper;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.balance.Seed;

class EPMDVoucherServiceHelperTest {

    @BeforeEach
    void seed() {
        DB.reset();
        VoucherSeed.seed();
    }

    @AfterEach
    void user() {
        // The export test sets the current user to 7; a fresh context stops later tests from
        // running as that user.
        RequestContext.set(new RequestContext());
    }

    /**
     * The second argument goes to setUserVisible: list() gives 1 to the requested keys and 2 to
     * the dim1 column it always adds.
     */
    private static ListColumn column(String key, int visible) {
        ListColumn c = new ListColumn();
        c.setListFieldKey(key);
        c.setUserVisible(visible);
        return c;
    }

    /**
     * Builds BillList "billlistap" over the epdm_voucher metadata and adds it to the view, where
     * the helpers find it. voucherrows.dim1 is always appended after the given keys.
     */
    private static BillList list(FormView view, String... keys) {
        List<IListColumn> columns = Arrays.stream(keys).map(k -> column(k, 1)).collect(Collectors.toList());
        columns.add(column("voucherrows.dim1", 2));
        return view.addControl(new BillList("billlistap", MetadataServiceHelper.getDataEntityType("epdm_voucher"), columns));
    }

    @Test
    void decoratesTheListPage() {
        DynamicObjectType type = VoucherSeed.listType("id", "number", "sourcesys", "sourcestype", "voucherrows.account", "voucherrows.dim2");
        // Given a select of four fields, registerProperty must return one that also has dim1 and
        // ends with the three currency fields.
        String select = EPMDVoucherServiceHelper.registerProperty(type, "id,number,voucherrows.account,voucherrows.dim2");
        assertTrue(select.contains(",voucherrows.dim1") && select.endsWith(",voucherrows.basecurrency,voucherrows.currencystr,voucherrows.currency"));
        // Only N2 matches, so the page holds its two voucher rows.
        DynamicObjectCollection page = VoucherSeed.page(type, new QFilter("number", "=", "N2"));

        FormView view = new FormView("epdm_voucher");
        list(view, "number", "voucherrows.account", "voucherrows.dim2");
        EPMDVoucherServiceHelper.dealAccountNameAndAccountingToDy(page, view);
        // Rows come back in row-number order, so index 0 is row 9 (account 2001, USD, empty dim2)
        // and index 1 is row 10 (1001, CNY, P1, O2).
        DynamicObject row10 = page.get(1);
        assertEquals("Cash", row10.get("voucherrows.accountname"));
        // Unit is missing from the accounting text here. In the export test it is present, and
        // there dim2 is not one of the list's keys.
        assertEquals("Project:P1", row10.get("voucherrows.accounting"));
        // dim2 is a bos_org preset, so O2 is replaced by the org's name; the empty dim2 of row 9
        // stays "".
        assertEquals("Org two", row10.get("voucherrows.dim2"));
        assertEquals("CNY", row10.getDynamicObject("voucherrows.basecurrencybasedata").getString("number"));
        assertEquals("USD", page.get(0).getDynamicObject("voucherrows.currency").getString("number"));
        assertEquals("", page.get(0).get("voucherrows.dim2"));
    }

    @Test
    void convertsTheVoucherFilters() {
        QFilter one = new QFilter("voucherrows.id", "=", "12");
        QFilter many = new QFilter("voucherrows.id", "in", new Object[]{"1", "2"});
        // Only the head of the and-chain is passed, yet the nested "in" filter is converted too.
        // The single value becomes a long and the list becomes a long[].
        EPMDVoucherServiceHelper.dealVoucherrowsFilter(new QFilter[]{one.and(many)});
        assertEquals(12L, one.getValue());
        assertArrayEquals(new long[]{1L, 2L}, (long[]) many.getValue());

        QFilter[] filters = {new QFilter("orgbasedata.number", "=", "O2"), new QFilter("periodbasedata.id", "in", Arrays.asList(32L)),
                new QFilter("voucherrows.dim2", "like", "%one%")};
        // Base-data filters are rewritten onto the row fields. Org number O2 becomes "org in
        // [O2]", and period id 32 becomes that period's number, 202402. A like on dim2 is matched
        // against org names, and the numbers that match replace the pattern: only O1 matches
        // %one%.
        EPMDVoucherServiceHelper.dealCommonBaseDataFilter(filters);
        assertEquals("org in [O2]", filters[0].getProperty() + " " + filters[0].getCP() + " " + filters[0].getValue());
        assertEquals("period in [202402]", filters[1].getProperty() + " " + filters[1].getCP() + " " + filters[1].getValue());
        assertEquals("voucherrows.dim2 in [O1]", filters[2].getProperty() + " " + filters[2].getCP() + " " + filters[2].getValue());
    }

    @Test
    void exportsTheSelectedVouchers() throws Exception {
        FormView view = new FormView("epdm_voucher");
        BillList list = list(view, "number", "org", "status", "voucherrows.account", "accountname", "accounting");
        // Period 202402 covers all seeded rows, but creator u1 (id 51) made only N2's rows, so
        // selected N3 drops out.
        list.getFilterParameter().getQFilters().add(new QFilter("periodbasedata.number", "=", "202402"));
        list.getFilterParameter().getQFilters().add(new QFilter("creator.number", "=", "u1"));
        list.getSelectedRows().add(VoucherSeed.id("N2"));
        list.getSelectedRows().add(VoucherSeed.id("N3"));
        // the user may read the rows of O1 and not the account column
        RequestContext.get().setCurrUserId(7L);
        // Registers the model DM with number t_epm_voucher, plus presets for fnumber, fentity and
        // fstatus. The permission below refers to these columns, and faccount comes from
        // VoucherSeed.
        TestSeed.save("epdm_datamodel", "id", VoucherSeed.DM, "number", "t_epm_voucher");
        for (String field : new String[]{"fnumber", "fentity", "fstatus"}) {
            Seed.preset(VoucherSeed.DM, "Title", field, field, null);
        }
        // An auth set under the EPM root that gives user 7 the epdm_dm business.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("epbs_authset");
        set.set("root", EpdmDataModelCacheHelper.EPM_ROOT_ID);
        set.getDynamicObjectCollection("users").addNew().set("user", 7L);
        set.getDynamicObjectCollection("bizs").addNew().set("biznum", "epdm_dm");
        SaveServiceHelper.save(new DynamicObject[]{set});
        // Restricts user 7 to rows with fentity O1 and names faccount as a restricted field. The
        // expected sheet has a blank account column, yet its accountname is still filled.
        TestSeed.save("epbs_refmodelperm", "authset", set.getPkValue(), "refmodel", VoucherSeed.DM, "fields", "faccount",
                "filter", new QFilter("fentity", "=", "O1").toSerializedString());

        DynamicObjectType type = VoucherSeed.listType("id", "number", "org", "status", "voucherrows.account", "voucherrows.dim1", "voucherrows.dim2");
        // Maps each voucher-row field to the list property it fills: header fields take the "row"
        // suffix, and entry fields are found under "voucherrows.".
        Multimap<String, String> listFields = ArrayListMultimap.create();
        for (String field : new String[]{"number", "org", "status"}) {
            listFields.put(field + "row", field);
        }
        for (String field : new String[]{"account", "dim1", "dim2"}) {
            listFields.put(field, "voucherrows." + field);
        }
        EPMDVoucherServiceHelper.export(list, false, type, listFields);

        List<String> rows = new ArrayList<>();
        // The export adds the workbook's URI to the view's downloads; the test reads the first one
        // back as a file.
        try (XSSFWorkbook book = new XSSFWorkbook(new File(URI.create(view.getDownloads().get(0))))) {
            for (Row row : book.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                row.forEach(c -> line.append(c.getStringCellValue()).append('|'));
                rows.add(line.toString());
            }
        }
        // Only data rows are sorted, so the header stays first. Sorting makes the check
        // independent of export order: "…Cash…" sorts before "…Loans…".
        rows.subList(1, rows.size()).sort(null);
        // Status A is written as its display text. Row 10's accounting lists Unit with the org
        // name and then Project. Row 9 keeps "Unit:" even though its dim2 is empty.
        assertEquals(Arrays.asList("number|org|status|voucherrows.account|accountname|accounting|",
                "N2|O1|暂存||Cash|Unit:Org two,Project:P1|", "N2|O1|暂存||Loans|Unit:,Project:P2|"), rows);
    }
}
