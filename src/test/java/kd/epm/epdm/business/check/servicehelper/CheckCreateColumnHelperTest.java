/*
 * Tests the pure helpers that shape the columns and filters of check reports. dealFieldsOrder
 * reorders a field list in place around given first and last lists. delDetailColumnQFilter keeps
 * only filters on bill-level fields, and getDetailColumnQFilter keeps only filters on detail
 * fields with their prefix removed. Filters are compared by their toString text.
 */
package kd.epm.epdm.business.check.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;
import kd.sdk.epm.epml.check.reportform.colmn.DecimalColumn;

class CheckCreateColumnHelperTest {

    private static List<String> text(List<QFilter> filters) {
        return filters.stream().map(QFilter::toString).collect(Collectors.toList());
    }

    @Test
    void ordersFieldsFirstRestLast() {
        // A mutable list, since it is reordered in place.
        List<String> fields = new ArrayList<>(Arrays.asList("zdim", "diffamount", "flcp", "adim", "billno", "myamount", "checktmpl"));
        CheckCreateColumnHelper.dealFieldsOrder(fields, CheckCreateColumnHelper.SUMREPORT_FIRST_COLUMNS, CheckCreateColumnHelper.SUMREPORT_LAST_COLUMNS);
        // The expected order puts billno, checktmpl and flcp ahead of adim and zdim, and ends with
        // myamount then diffamount.
        assertEquals(Arrays.asList("billno", "checktmpl", "flcp", "adim", "zdim", "myamount", "diffamount"), fields);
        assertEquals(Arrays.asList("fcurrency", "fbasecurrency", "fbeginori"), CheckCreateColumnHelper.BALANCE_LAST_COLUMNS.subList(0, 3));
    }

    @Test
    void billLevelFiltersDropDetailOnesAndAdjustColumns() {
        // The Column flag on checktmpl.name gives the number-or-name expansion below; the
        // DecimalColumn makes myamount's value a number.
        CheckCreateColumnParam param = new CheckCreateColumnParam(Arrays.asList(new Column("checktmpl.name", true), new DecimalColumn("myamount")));
        List<QFilter> result = CheckCreateColumnHelper.delDetailColumnQFilter(param, Arrays.asList(
                new QFilter("checktmpl.name", "like", "%A%"),
                new QFilter("checktmpl.name", "<>", "B"),
                new QFilter("myamount", ">", "10.5"),
                new QFilter("billno", "=", "B1"),
                new QFilter("detail.d_fentity", "=", "E1"),
                new QFilter("billno", "=", "B2").or("detail_d_fentity", "=", "E2")));
        // like becomes number OR name and <> becomes number AND name. The detail.d_ filter is
        // dropped, and so is the compound filter whose second part is detail_d_, whole.
        assertEquals(Arrays.asList("(checktmpl.number like '%A%') OR (checktmpl.name like '%A%')",
                "(checktmpl.number <> 'B') AND (checktmpl.name <> 'B')", "myamount > 10.5", "billno = 'B1'"), text(result));
        // The string "10.5" was turned into a BigDecimal for the decimal column.
        assertEquals(new BigDecimal("10.5"), result.get(2).getValue());
        // A null list gives an empty result.
        assertTrue(CheckCreateColumnHelper.delDetailColumnQFilter(param, null).isEmpty());
    }

    @Test
    void detailFiltersMoveToTheEntryFields() {
        List<QFilter> result = CheckCreateColumnHelper.getDetailColumnQFilter(Arrays.asList(
                new QFilter("detail.d_fentity", "not like", "%E%"),
                new QFilter("detail_d_faccount", "=", "1001").or("detail_d_faccount", "=", "1002"),
                new QFilter("detail.d_fdebitlocal", ">", 5).or("detail.d_fdebitlocal", "<", 1),
                new QFilter("billno", "=", "B1")), key -> new Column(key, !"fdebitlocal".equals(key)));
        // Both prefixes, detail. and detail_d_, map to the bare field; not like is expanded with
        // AND, and the billno filter is dropped.
        assertEquals(Arrays.asList("(fentity.number not like '%E%') AND (fentity.name not like '%E%')",
                "((faccount.number = '1001') OR (1 != 1)) OR ((faccount.name = '1001') OR (1 != 1))",
                "(fdebitlocal > 5) OR (fdebitlocal < 1)"), text(result));
        // With a null supplier the field detail_d_fx is only stripped to fx and not expanded.
        assertEquals(Collections.singletonList("fx = 1"), text(CheckCreateColumnHelper.getDetailColumnQFilter(
                Collections.singletonList(new QFilter("detail_d_fx", "=", 1)), null)));
    }
}
