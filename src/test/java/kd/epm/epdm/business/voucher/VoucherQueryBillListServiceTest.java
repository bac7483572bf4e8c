/*
 * Tests VoucherQueryBillListService, which reads list pages from the row entity epdm_voucherdesc.
 * It also tests EPMDVoucherProChange, which rewrites filters written against the voucher list's
 * properties into filters on that row entity's fields. numbers() runs the rewritten filters
 * against the seeded rows, so each assertion shows which rows a filter really selects.
 */
package kd.epm.epdm.business.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.SystemSeparator;

class VoucherQueryBillListServiceTest {

    @BeforeEach
    void seed() {
        DB.reset();
        VoucherSeed.seed();
    }

    @Test
    void listsTheVoucherRowsSortedWithTheirIds() {
        // The org and id filters leave out N3, the only O2 voucher; ids are built the way
        // VoucherSeed.id builds them.
        DynamicObjectCollection page = VoucherSeed.page(VoucherSeed.listType("id", "number", "sourcesys", "sourcestype", "org", "status", "voucherrows.account", "voucherrows.dim1"),
                new QFilter("org", "=", "O1"), new QFilter("id", "in", Arrays.asList(VoucherSeed.id("N2"), VoucherSeed.id("N1"))));
        // N1 comes before N2, and N2's row 9 (2001) comes before row 10 (1001), although row 10
        // was saved first. Status keeps its raw code.
        assertEquals(Arrays.asList("N1　S　T/1001/C", "N2　S　T/2001/A", "N2　S　T/1001/A"), page.stream()
                .map(r -> r.get("id") + "/" + r.get("voucherrows.account") + "/" + r.get("status")).collect(Collectors.toList()));
        // Index 1 is N2's row 9, whose dim1 is P2.
        assertEquals("P2", page.get(1).get("voucherrows.dim1"));
    }

    /**
     * Queries the rows ordered by number and row number and gives "number/rownum" strings.
     */
    private static List<String> numbers(QFilter[] filters) {
        return QueryServiceHelper.query("epdm_voucherdesc", "numberrow,rownum", filters, "numberrow,rownum").stream()
                .map(r -> r.getString("numberrow") + "/" + r.getInt("rownum")).collect(Collectors.toList());
    }

    @Test
    void translatesListFiltersToTheVoucherRows() {
        // Property names are expected to map like this: number to numberrow, voucherrows.account
        // to account, and creator.number to creatorrow.number.
        QFilter[] filters = new EPMDVoucherProChange().changeFilterByArray(new QFilter[]{
                new QFilter("number", "!=", "N3"), new QFilter("voucherrows.account", "=", "1001"), new QFilter("creator.number", "=", "u1")});
        assertEquals("numberrow,account,creatorrow.number", Arrays.stream(filters).map(QFilter::getProperty).collect(Collectors.joining(",")));
        // Only N2's row 10 is left: N3 is excluded by number, N1 was created by u2, and row 9 has
        // account 2001.
        assertEquals(Arrays.asList("N2/10"), numbers(filters));

        // An ftlike value holds the field list, then S_SPLIT, then the search text. The field
        // names inside the value are rewritten in place.
        QFilter ftlike = new QFilter("number", "ftlike", "number,voucherrows.dim1" + SystemSeparator.S_SPLIT + "P");
        QFilter rows = new QFilter("voucherrows", "=", 5);
        // A filter on "voucherrows" itself is expected to become 1=1 when it stands alone and 1=0
        // when nested in an or.
        QFilter status = new QFilter("status", "=", "C").or(new QFilter("voucherrows", "=", 5));
        filters = new EPMDVoucherProChange().changeFilterByArray(new QFilter[]{ftlike, new QFilter("id", "=", VoucherSeed.id("N1")), rows, status});
        assertEquals("numberrow,dim1" + SystemSeparator.S_SPLIT + "P", ftlike.getValue());
        // Four filters go in and five come back.
        assertEquals(5, filters.length);
        assertEquals("1=1", rows.getProperty() + rows.getCP() + rows.getValue());
        assertEquals("1=0", status.getNests(true).get(0).getFilter().getProperty() + "=" + status.getNests(true).get(0).getFilter().getValue());
        // The first returned filter is removed before querying. The remaining filters select only
        // N1's row (id N1 and status C).
        filters[0] = null;
        assertEquals(Arrays.asList("N1/1"), numbers(filters));
    }

    @Test
    void keepsADottedFilterWithoutAliasAsItIs() {
        // The property already names a row field and has no "voucherrows." prefix, so it is passed
        // through; u1 created both of N2's rows.
        QFilter[] filters = new EPMDVoucherProChange().changeFilterByArray(new QFilter[]{new QFilter("creatorrow.number", "=", "u1")});
        assertEquals("creatorrow.number", filters[0].getProperty());
        assertEquals(Arrays.asList("N2/9", "N2/10"), numbers(filters));
    }
}
