/*
 * Exports entity metadata through EntityUtil.get, which returns a map with the table name, title,
 * type, field schemas and operations. For an entity it cannot load, the same call returns an error
 * instead. Each field schema has a "field" key, a data type and flags; reference and entry fields
 * carry nested "fields". Two helpers reshape the returned lists for comparison: byField indexes
 * them by field name, and list renders "key1:key2" strings.
 */
package kd.epm.epdm.business.datamodel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** Exports demo_bill (test metadata: a field of each kind, an entry, operations). */
class EntityUtilTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byField(Object fields) {
        // A LinkedHashMap keeps the export order; if two maps share a field name, the later one
        // replaces the earlier.
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        ((List<Map<String, Object>>) fields).forEach(f -> map.put((String) f.get("field"), f));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object maps, String key1, String key2) {
        // A missing key renders as "null", so a misspelled key shows up as "field:null" instead of
        // throwing.
        return ((List<Map<String, Object>>) maps).stream().map(m -> m.get(key1) + ":" + m.get(key2)).collect(Collectors.toList());
    }

    @Test
    void anEntityIsExportedWithASchemaPerFieldAndItsOperations() {
        Map<String, Object> schema = EntityUtil.get("demo_bill");

        assertEquals(Arrays.asList("T_DEMO_BILL@DEMO", "Demo bill", "ENTITY"), Arrays.asList(schema.get("table_name"), schema.get("title"), schema.get("type")));
        Map<String, Map<String, Object>> fields = byField(schema.get("fields"));
        // Simple fields give lowercase type names, while enum, reference, multi-reference and
        // entry fields give "ENUM", "REF", "DynamicObjectCollection" and "ENTRIES".
        assertEquals(Arrays.asList("id:long", "billno:string", "name:ml_string", "qty:integer", "total:long", "price:decimal", "done:boolean",
                "bizdate:datetime", "level:ENUM", "currency:REF", "currencies:DynamicObjectCollection", "rows:ENTRIES"),
                list(schema.get("fields"), "field", "data_type"));
        // The id field is both the primary key and required, with label "ID".
        assertEquals(Arrays.asList(true, true, "ID"), Arrays.asList(fields.get("id").get("is_primary_key"), fields.get("id").get("is_required"), fields.get("id").get("label")));
        assertEquals(true, fields.get("done").get("is_required"));
        Map<String, Object> levels = new LinkedHashMap<>();
        levels.put("A", "Alpha");
        levels.put("B", "Beta");
        // Enum values map each item number to its name, in item order.
        assertEquals(levels, fields.get("level").get("enum_values"));
        Map<String, Map<String, Object>> ref = byField(fields.get("currency").get("fields"));
        // A reference names its target entity with a caption in parentheses and nests that
        // entity's id, number and name fields.
        assertEquals("bd_currency(币别)", fields.get("currency").get("data_model"));
        assertEquals(Arrays.asList("id", "number", "name"), Arrays.asList(ref.keySet().toArray()));
        // In the nested reference fields, id is not required and number carries the is_number
        // flag.
        assertEquals(Arrays.asList(false, true), Arrays.asList(ref.get("id").get("is_required"), ref.get("number").get("is_number")));
        Map<String, Object> rows = fields.get("rows");
        assertEquals(true, rows.get("is_multiple"));
        // The entry is flagged multiple, and its first field is its own id with a fixed Chinese
        // label.
        assertEquals(Arrays.asList("id:分录id", "seq:seq", "memo:memo", "amount:amount"), list(rows.get("fields"), "field", "label"));

        // The save operation is exported three times: as save and as its _INSERT and _UPDATE
        // forms. Audit is typed as an update.
        assertEquals(Arrays.asList("save:save", "_INSERT:_INSERT", "_UPDATE:_UPDATE", "delete:delete", "audit:update"),
                list(schema.get("operations"), "operation_number", "type"));
        // list joins index and label, so substring(2) drops the "1:" of a one-digit index before
        // the label is compared.
        assertEquals("保存(新增+修改)", list(schema.get("operations"), "index", "operation_label").get(0).substring(2));
        // Events exist only at indexes 1, 4 and 5; the _INSERT and _UPDATE rows at indexes 2 and 3
        // have none.
        assertEquals(Arrays.asList("1:save", "4:delete", "5:audit"), list(schema.get("events"), "index", "event_number"));
    }

    @Test
    void aSubEntityHasNoOperationsAndAnUnknownEntityGivesItsError() {
        // A dotted name exports the entry "rows" of demo_bill as an entity of its own, with its
        // own table name.
        Map<String, Object> sub = EntityUtil.get("demo_bill.rows");
        assertEquals(Arrays.asList("T_DEMO_BILL_ROW@DEMO", "Demo bill.rows"), Arrays.asList(sub.get("table_name"), sub.get("title")));
        // A sub-entity exports no operations, but still exports its four fields (id, seq, memo,
        // amount).
        assertTrue(((List<?>) sub.get("operations")).isEmpty());
        assertEquals(4, ((List<?>) sub.get("fields")).size());

        // An unknown entity does not throw: the exception is put into the map under error_stack,
        // and no fields are set.
        Map<String, Object> unknown = EntityUtil.get("nope");
        assertTrue(unknown.get("error_stack") instanceof KDBizException);
        assertNull(unknown.get("fields"));
    }
}
