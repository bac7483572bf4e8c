/*
 * Builds the input of the balance, cash-flow and voucher tests by saving rows through the
 * platform. Plans refer to orgs by id, while voucher rows refer to orgs and periods by their
 * number strings, so balanceBase must save the orgs with ids 11 and 12 and the numbers O1 and O2.
 * presetModel and preset set up a preset data model and its fields for the cash-flow list tests.
 */
package kd.epm.epdm.business.balance;

import static kd.epm.epdm.business.TestSeed.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Input of the balance, cash-flow and voucher tests, saved through the platform. */
public class Seed {

    /** A balance plan computing these orgs (ids). */
    public static long plan(String number, long... orgIds) {
        // The plan starts empty and gets its id from the save, which is why the id is read only
        // after it.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("epdm_balanceplan");
        plan.set("number", number);
        plan.set("name", "plan " + number);
        for (long org : orgIds) {
            // One entry row per given id; the ids are not checked against bos_org, which lets a
            // test name the missing org 99.
            plan.getDynamicObjectCollection("orgentry").addNew().set("org", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan.getLong("id");
    }

    /** A voucher row: org, period, account, currency, base currency, then debit and credit (original = local). */
    public static void voucherRow(String org, String period, String account, String currency, String baseCurrency, int debit, int credit) {
        // Original and local amounts take the same value, e.g. a credit of 30 gives creditori 30
        // and creditlocal 30, so original and local balances agree.
        save("epdm_voucherdesc", "orgrow", org, "periodrow", period, "account", account, "currencystr", currency,
                "basecurrency", baseCurrency, "debitori", new BigDecimal(debit), "creditori", new BigDecimal(credit),
                "debitlocal", new BigDecimal(debit), "creditlocal", new BigDecimal(credit));
    }

    /** Two orgs (11 O1, 12 O2), periods 202401/202402, currencies CNY/USD and voucher rows of both orgs. */
    public static void balanceBase() {
        // Fixed ids because plans name orgs 11 and 12 and the balance rows are expected to carry
        // currency id 41.
        save("bos_org", "id", 11L, "number", "O1", "name", "Org one");
        save("bos_org", "id", 12L, "number", "O2", "name", "Org two");
        save("bd_period", "id", 31L, "number", "202401", "name", "Jan");
        save("bd_period", "id", 32L, "number", "202402", "name", "Feb");
        save("bd_currency", "id", 41L, "number", "CNY", "name", "Yuan");
        save("bd_currency", "id", 42L, "number", "USD", "name", "Dollar");
        // The 202401 row gives O1 its opening balance for 202402; no bd_period is saved for
        // 202403, whose row lies after every period the tests compute.
        voucherRow("O1", "202401", "1001", "CNY", "CNY", 100, 0);
        voucherRow("O1", "202402", "1001", "CNY", "CNY", 50, 20);
        voucherRow("O1", "202403", "1001", "CNY", "CNY", 7, 0);
        // The only foreign-currency row: USD on a CNY base.
        voucherRow("O2", "202402", "2001", "USD", "CNY", 0, 30);
    }

    /** The preset data model (epdm_dm) of a preset table, in the catalog that preset queries read. */
    public static void presetModel(long dmId, String number) {
        // The check keeps a second presetModel call from saving catalog 1 twice.
        if (QueryServiceHelper.queryOne("iscx_catalog", "id", new QFilter("id", "=", 1L).toArray()) == null) {
            save("iscx_catalog", "id", 1L, "number", "epm", "long_number", "INDUSTRY/EPM_759F7B55/epm");
        }
        save("epdm_dm", "id", dmId, "number", number, "catalog", 1L);
    }

    /** A user preset field of a data model; refEntity (optional) shows the name of the number it holds. */
    public static void preset(long dmId, String type, String field, String content, String refEntity) {
        // When refEntity is null, reftype and ref are empty while reffield, showfields and
        // refsymbol are still set.
        save("epdm_dm_preset", "datamodel", dmId, "type", type, "field", field, "content", content,
                "reftype", refEntity == null ? "" : "Entityobject", "ref", refEntity == null ? "" : refEntity,
                "reffield", "number", "showfields", "[\"name\"]", "refsymbol", " ");
    }
}
