/*
 * Each voucher row is saved as one epdm_voucherdesc record that repeats its voucher's header
 * fields under "row"-suffixed names. The helpers build the list's row type and fetch a page
 * through VoucherQueryBillListService. Tests call seed() right after DB.reset().
 */
package kd.epm.epdm.business.voucher;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.balance.Seed;

/** Voucher rows of two orgs, users, accounts, currencies and the voucher model's presets. */
class VoucherSeed {
    /**
     * Id of the voucher data model. It holds the account and dimension presets, and the export
     * test adds more presets and a permission to it.
     */
    static final long DM = 1001L;

    static void seed() {
        Seed.balanceBase();
        TestSeed.save("bos_user", "id", 51L, "number", "u1", "name", "Ann");
        TestSeed.save("bos_user", "id", 52L, "number", "u2", "name", "Bob");
        TestSeed.save("bd_accountview", "number", "1001", "name", "Cash");
        TestSeed.save("bd_accountview", "number", "2001", "name", "Loans");
        Seed.presetModel(DM, "t_epm_voucher");
        // faccount and fdim2 point at base data (accounts and orgs), so their codes can be shown
        // as names. fdim1 has no base data, so its values show as they are.
        Seed.preset(DM, "IT", "faccount", "Account", "bd_accountview");
        Seed.preset(DM, "Line", "fdim1", "Project", null);
        Seed.preset(DM, "Line", "fdim2", "Unit", "bos_org");
        // N2's row 10 is saved before row 9, so any test expecting 9 first shows the service's
        // sorting. N1 has status C and is the only row from creator 52 in O1. N3 is the only O2
        // row.
        row("N2", 10, "O1", "A", 51L, "1001", "CNY", "P1", "O2");
        row("N2", 9, "O1", "A", 51L, "2001", "USD", "P2", "");
        row("N1", 1, "O1", "C", 52L, "1001", "CNY", "", "O1");
        row("N3", 1, "O2", "A", 52L, "1001", "CNY", "P1", "");
    }

    /**
     * Period 202402, source S and T and base currency CNY are fixed, and debitlocal equals the row
     * number.
     */
    static void row(String number, int rownum, String org, String status, long creator, String account, String currency, String dim1, String dim2) {
        TestSeed.save("epdm_voucherdesc", "numberrow", number, "sourcesysrow", "S", "sourcestyperow", "T", "rownum", rownum,
                "orgrow", org, "periodrow", "202402", "statusrow", status, "creatorrow", creator, "account", account,
                "currencystr", currency, "basecurrency", "CNY", "debitlocal", new BigDecimal(rownum), "dim1", dim1, "dim2", dim2);
    }

    /** The voucher list's row type: flat, entry fields under "voucherrows.<field>". */
    static DynamicObjectType listType(String... properties) {
        // Every name, dotted or not, becomes a flat property of type Object.
        DynamicObjectType type = new DynamicObjectType("epdm_voucher");
        for (String p : properties) {
            type.registerSimpleProperty(new DynamicSimpleProperty(p, Object.class, null));
        }
        return type;
    }

    /** The list's page of rows for these filters, as the list's data provider asks for it. */
    static DynamicObjectCollection page(DynamicObjectType type, QFilter... filters) {
        QueryBuilder query = new QueryBuilder();
        query.setFilters(filters);
        // Rows 0 to 100 cover all four seeded rows.
        return new VoucherQueryBillListService("epdm_voucherdesc", () -> query).getData(type, 0, 100);
    }

    static String id(String number) {
        return number + "\u3000S\u3000T";
    }
}
