/*
 * Exercises DataModelPresetHelper over the voucher preset table. It covers user-field lookups by
 * type and dimension, turning reference values into display names and back, callbacks that run
 * after lookups, and the list columns, filters and F7 pickers built from user fields. The seed
 * files the voucher resource under catalog 20 with a main record and six preset rows ordered by
 * dseq, one of them system preset, plus the two currencies that fdim1 refers to.
 */
package kd.epm.epdm.business.datamodel.helper;

import static kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.util.MetadataUtil;

class DataModelPresetHelperTest {
    private static final DataModelPresetEnum VOUCHER = DataModelPresetEnum.T_EPM_VOUCHER;
    private static final long V = VOUCHER.getId();
    /**
     * Row ids of the two dimension rows. They are kept to check queryDimConfigIdMap and to load
     * fdim1 as an F7 source.
     */
    private long dim1;
    private long dim2;

    private static DynamicObject row(long model, String field, String type, boolean preset, int seq, Object... more) {
        // Defaults for every row, with reftype a single space for rows with no reference. The
        // caller's pairs are appended after these, so a caller's reftype follows the default one.
        Object[] base = {"type", type, "ispreset", preset, "dseq", seq, "reftype", " "};
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return DmSeed.preset(model, field, "varchar", false, all);
    }

    @BeforeEach
    void seed() {
        DB.reset();
        DmSeed.catalog(20L, 0L, "INDUSTRY/EPM_759F7B55/COMMON", "Common");
        DmSeed.resource(V, VOUCHER.getNumber(), ResourceTypeEnum.DataTable, 20L);
        DmSeed.main(V, VOUCHER.getNumber(), ResourceTypeEnum.DataTable, 20L, null, null);
        String dim = DataModelPresetLabelEnum.DIM.getValue();
        // fnumber is the only system-preset row, so user-field lookups skip it; dseq 1 to 6 sets
        // the expected order.
        row(V, "fnumber", "Title", true, 1);
        row(V, "fsourcesys", "Title", false, 2);
        dim2 = row(V, "fdim2", "Line", false, 3, "label", dim).getLong("id");
        // fdim1 is the only row with an entity reference and the only one flagged syncbalance.
        dim1 = row(V, "fdim1", "Line", false, 4, "label", dim, "syncbalance", true, "reftype", "Entityobject",
                "ref", "bd_currency", "reffield", "number", "showfields", "[\"number\",\"name\"]", "refsymbol", "-").getLong("id");
        row(V, "faccount", "Line", false, 5);
        row(V, "ftext1", "IT", false, 6);
        TestSeed.save("bd_currency", "number", "CNY", "name", "人民币");
        TestSeed.save("bd_currency", "number", "USD", "name", "美元");
    }

    private static List<String> fields(Collection<EPDMDataModelPreset> presets) {
        return presets.stream().map(EPDMDataModelPreset::getField).collect(Collectors.toList());
    }

    @Test
    void userFieldsOfAPresetTableComeByTypeInOrder() {
        // Title holds only fsourcesys because fnumber is preset. Line follows dseq, so fdim2 (3)
        // precedes fdim1 (4) and faccount (5), and ftext1, of type IT, is in neither.
        Multimap<String, EPDMDataModelPreset> byType = queryPresetByEnum(VOUCHER);
        assertEquals(Arrays.asList("fsourcesys"), fields(byType.get("Title")));
        assertEquals(Arrays.asList("fdim2", "fdim1", "faccount"), fields(byType.get("Line")));
        assertEquals(Arrays.asList("fdim2", "fdim1"), fields(getDataModelPresetsLineDim()));
        assertEquals(Arrays.asList("fdim1"), fields(getDataModelRefPresetByEnum(VOUCHER)));
        // The ref preset is also found through the entity property behind the FDIM1 alias of
        // epdm_voucherdesc.
        assertEquals("fdim1", getDataModelRefPresetByEnum(VOUCHER,
                MetadataUtil.getAliasToProperty("epdm_voucherdesc").get("FDIM1")).getField());
        // Dimension settings are the Line field names without their leading f: fdim1, fdim2 and
        // faccount give dim1, dim2 and account.
        assertEquals(new HashSet<>(Arrays.asList("dim1", "dim2", "account")), getDimSetting());
        // null returns both dimension rows; with true the first row is fdim1, the one with
        // syncbalance set.
        assertEquals(2, queryVoucherDim(null).size());
        assertEquals("fdim1", queryVoucherDim(true).get(0).getString("field"));
        Map<String, Object> ids = queryDimConfigIdMap(new String[]{"dim1", "dim2"}, VOUCHER);
        assertEquals(Arrays.asList(dim1, dim2), Arrays.asList(ids.get("dim1"), ids.get("dim2")));
        // Only a row with a ref yields that entity; fdim2 has none, so the given default x comes
        // back.
        assertEquals("bd_currency", getColumnEntityType(VOUCHER, "fdim1", "x"));
        assertEquals("x", getColumnEntityType(VOUCHER, "fdim2", "x"));
        assertEquals(VOUCHER.getNumber() + "-main", getDataModelNameMap(getDataModelMainIdMap(Collections.singleton(V))).get(V));
        assertNull(getDataModelNameMap(Collections.emptyMap()));
        // Letters, digits, underscore, hyphen and CJK characters pass; a space or an empty code
        // fails.
        assertTrue(checkContentCode("a_1-中"));
        assertFalse(checkContentCode("a b"));
        assertFalse(checkContentCode(""));
    }

    private static EPDMDataModelPreset ref(String refType, String ref, String refField, String showFields) {
        EPDMDataModelPreset p = new EPDMDataModelPreset();
        p.setRefType(refType);
        p.setRef(ref);
        p.setRefField(refField);
        p.setShowFields(showFields);
        p.setRefSymbol("-");
        return p;
    }

    /** An enum with one item, saved as DataModelRefHelper saves it; the F7 entity lists its items. */
    private static void enumItem(long enumId, String number, String name) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("epdm_datamodelenum");
        e.set("id", enumId);
        DynamicObject item = e.getDynamicObjectCollection("entryentity").addNew();
        item.set("enumnumber", number);
        item.set("enumname", name);
        SaveServiceHelper.save(new DynamicObject[]{e});
    }

    @Test
    void referenceValuesResolveByEntityAssistantDataEnumAndTable() {
        EPDMDataModelPreset entity = ref("Entityobject", "bd_currency", "number", "[\"number\",\"name\"]");
        // Only numbers that exist come back, each joined from its showfields with refSymbol: CNY
        // gives CNY-人民币, and EUR is absent from the map.
        assertEquals(Collections.singletonMap("CNY", "CNY-人民币"), qryRefShowNameMulti(entity, Arrays.asList("CNY", "EUR")));
        // The single form falls back to the number itself when nothing matches.
        assertEquals("EUR", qryRefShowName(entity, "EUR"));
        assertEquals("美元", qryRefShowName(ref("Entityobject", "bd_currency", "number", "[\"name\"]"), "USD"));
        // The callback adds a condition to the query, and the name x matches no currency.
        assertTrue(qryRefShowNameMulti(entity, Arrays.asList("CNY"), q -> q.and("name", "=", "x")).isEmpty());
        // With true, part of a name finds CNY; with false, the same fragment finds nothing.
        assertEquals(Collections.singleton("CNY"), qryRefNumberMulti(entity, "人民", true));
        assertTrue(qryRefNumberMulti(entity, "人民", false).isEmpty());

        // The same number sits in two groups; ref 77 limits the lookup to its own group, so A1
        // shows Alpha.
        TestSeed.save("bos_assistantdata_detail", "group", 77L, "number", "A1", "name", "Alpha");
        TestSeed.save("bos_assistantdata_detail", "group", 78L, "number", "A1", "name", "Other");
        EPDMDataModelPreset assistant = ref("Assistantdata", "77", "number", "[\"name\"]");
        assertEquals(Collections.singletonMap("A1", "Alpha"), qryRefShowNameMulti(assistant, Arrays.asList("A1")));

        // Two enums share item E1. Ref 88 picks the Yes item, and the reverse lookup matches the
        // whole name Yes even with false.
        enumItem(88L, "E1", "Yes");
        enumItem(89L, "E1", "No");
        EPDMDataModelPreset enumRef = ref("Enum", "88", null, null);
        assertEquals(Collections.singletonMap("E1", "Yes"), qryRefShowNameMulti(enumRef, Arrays.asList("E1")));
        assertEquals(Collections.singleton("E1"), qryRefNumberMulti(enumRef, "Yes", false));

        // A Datamodel ref reads the table of resource 1500 through the EPM route, so the table is
        // created and filled directly.
        DmSeed.resource(1500L, "t_ref_cust@epm", ResourceTypeEnum.DataTable, 20L);
        DmSeed.preset(1500L, "fcode", "varchar", true);
        DmSeed.preset(1500L, "fname", "varchar", false);
        DB.execute(EPDMConstant.getDBRoute(), "create table t_ref_cust (fcode varchar(10), fname varchar(50))");
        DB.execute(EPDMConstant.getDBRoute(), "insert into t_ref_cust values ('C1', 'Cust one'), ('C2', 'Cust two')");
        EPDMDataModelPreset table = ref("Datamodel", "1500", "fcode", "[\"fcode\",\"fname\"]");
        assertEquals(Collections.singletonMap("C2", "C2-Cust two"), qryRefShowNameMulti(table, Arrays.asList("C2")));
        assertEquals(2, qryRefShowNameMulti(table, Arrays.asList("C1", "C2")).size());
        assertEquals(Collections.singleton("C1"), qryRefNumberMulti(table, "one", true));
    }

    @Test
    void presetFieldNamesAndCurrenciesAreLookedUpBeforeTheCallbacks() {
        // A second faccount row at dseq 7 gives the lookup an entity reference to bd_currency.
        row(V, "faccount", "Line", false, 7, "reftype", "Entityobject", "ref", "bd_currency");
        Map<String, String> names = new HashMap<>();
        List<String> seen = new ArrayList<>();
        // The names map is filled before the callbacks run, so the callback reads the currency
        // name rather than null.
        queryPresetAccNumberNameMapThenDoAction(VOUCHER, names, Arrays.asList("CNY"),
                Collections.singletonList(() -> seen.add(names.get("CNY"))));
        assertEquals(Collections.singletonList("人民币"), seen);

        Map<String, DynamicObject> currencies = new HashMap<>();
        // Same pattern with currency objects keyed by number; seen still holds the first entry,
        // hence the two names.
        queryCurrencyAccNumberIdMapThenDoAction2(currencies, new HashSet<>(Arrays.asList("CNY", "USD")),
                Collections.singletonList(() -> seen.add(currencies.get("CNY").getString("name"))));
        assertEquals(Arrays.asList("人民币", "人民币"), seen);
    }

    private static List<IListColumn> columns(String... keys) {
        List<IListColumn> cols = new ArrayList<>();
        for (String key : keys) {
            ListColumn c = new ListColumn();
            c.setListFieldKey(key);
            cols.add(c);
        }
        return cols;
    }

    private static List<String> keys(List<IListColumn> cols) {
        return cols.stream().map(c -> ((ListColumn) c).getFieldKey()).collect(Collectors.toList());
    }

    @Test
    void userFieldsBecomeListColumnsFiltersAndF7s() {
        List<IListColumn> cols = columns("c0", "c1");
        // With index 1, the header field sourcesys goes into that slot, and the Line fields are
        // appended with the voucherrows. prefix in dseq order.
        addUserPresetToCol(cols, VOUCHER, 1, null);
        assertEquals(Arrays.asList("c0", "sourcesys", "c1", "voucherrows.dim2", "voucherrows.dim1", "voucherrows.account"), keys(cols));

        // after the last shown column of its kind; a column of no entity field keeps its place
        cols = columns("op", "number", "org", "voucherrows.dim2");
        // Without an index, fdim2, already shown, is not added again, and the remaining Line
        // fields follow it.
        addUserPresetToCol(cols, VOUCHER, null);
        assertEquals(Arrays.asList("op", "number", "sourcesys", "org", "voucherrows.dim2", "voucherrows.dim1", "voucherrows.account"), keys(cols));

        List<FilterColumn> filters = new ArrayList<>();
        userSettingToFilterColumn(VOUCHER, filters::add);
        assertEquals(new HashSet<>(Arrays.asList("sourcesys", "voucherrows.dim2", "voucherrows.dim1", "voucherrows.account")),
                filters.stream().map(FilterColumn::getFieldName).collect(Collectors.toSet()));

        FormView view = new FormView("epdm_voucher");
        DynamicObject dim1Row = QueryServiceHelper.queryOne("epdm_dm_preset", "ref,reftype", new QFilter("id", "=", dim1).toArray());
        // The F7 opens bd_currency as a single-select lookup, lets the callback change it and
        // records the calling form as originFormId.
        ListShowParameter f7 = showRefValueF7(view, dim1Row, p -> p.setCaption("picked"));
        assertEquals(Arrays.asList("bd_currency", "bd_currency", true, false, "picked", "epdm_voucher"), Arrays.asList(f7.getBillFormId(),
                f7.getFormId(), f7.isLookUp(), f7.isMultiSelect(), f7.getCaption(), f7.getCustomParams().get("originFormId")));
        f7 = showRefValueF7(view, "77", "Assistantdata", null);
        // An assistant data ref filters by group, with the string 77 parsed into a long.
        assertEquals(new QFilter("group", "=", 77L).toString(), f7.getListFilterParameter().getQFilters().get(0).toString());
        // A Datamodel ref gives no F7 here; showRefValueDataModel handles that case.
        assertNull(showRefValueF7(view, "1500", "Datamodel", null));

        DmSeed.resource(1500L, "t_ref_cust@epm", ResourceTypeEnum.DataTable, 20L);
        DmSeed.preset(1500L, "fcode", "varchar", true);
        DynamicObject tableRef = row(V, "fdim3", "Line", false, 8, "reftype", "Datamodel", "ref", "1500", "reffield", "fcode",
                "showfields", "[\"fcode\",\"fname\"]");
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // Returns false for an entity reference, and the data query below is the first form shown.
        assertFalse(showRefValueDataModel(plugin, dim1Row, "cb"));
        assertTrue(showRefValueDataModel(plugin, tableRef, "cb"));
        // The data query form gets the table name without its @epm route, the route, the model id,
        // and a code/name mapping taken from reffield and the other showfields entry.
        Map<String, Object> params = view.getShownForms().get(0).getCustomParams();
        assertEquals("epdm_dm_data_query", view.getShownForms().get(0).getFormId());
        assertEquals(Arrays.asList("t_ref_cust", "epm", 1500L), Arrays.asList(params.get("table"), params.get("dbRoute"), params.get("datamodelId")));
        Map<String, String> shownFields = new HashMap<>();
        shownFields.put("code", "fcode");
        shownFields.put("name", "fname");
        assertEquals(shownFields, params.get("fields"));
    }
}
