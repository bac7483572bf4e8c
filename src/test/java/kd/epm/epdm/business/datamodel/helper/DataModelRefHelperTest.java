/*
 * Checks that DataModelRefHelper.setEnumRefValue turns an enum-field editor's model into a stored
 * enum entity. Each test first builds an editor model with a name and numbered items, then calls
 * the helper with the name of the reference field. The test covers three cases: creating the
 * entity, replacing its items in place, and rejecting a duplicate item number.
 */
package kd.epm.epdm.business.datamodel.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

class DataModelRefHelperTest {
    /**
     * Entity name of the enum records; items() and the assertions load stored enums by id through
     * it.
     */
    private static final String ENUM = DataModelRefTypeEnum.Enum.getEntity();

    @BeforeEach
    void seed() {
        // Resets the test database before each test, so ids and stored enums never carry over
        // between tests.
        DB.reset();
    }

    /** The field editor's model (test metadata demo_enumedit): a name, the enum referenced and the items being edited. */
    private static IDataModel editor(String name, String... items) {
        // Each call builds a fresh form model, so the reference field starts empty unless a test
        // sets it.
        IDataModel model = new FormView("demo_enumedit").getModel();
        model.setValue("name", name);
        for (int i = 0; i < items.length; i++) {
            // Rows go into "enumentryentity" with seq counted from 1 in argument order, so
            // ("R","G") gives R at seq 1 and G at seq 2.
            DynamicObject row = model.getEntryEntity("enumentryentity").addNew();
            row.set("enumnumber", items[i]);
            // The item name is the number plus "-name", so stored items read back as "R/R-name".
            row.set("enumname", items[i] + "-name");
            row.set("seq", i + 1);
        }
        return model;
    }

    /**
     * Renders each stored item row of "entryentity" as "number/name", in the order the entry
     * returns the rows.
     */
    private static List<String> items(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENUM).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("enumnumber") + "/" + r.getString("enumname")).collect(Collectors.toList());
    }

    @Test
    void anEnumIsCreatedThenItsItemsReplaced() {
        // The reference field is empty here, so the helper creates a new enum and returns it.
        DynamicObject created = DataModelRefHelper.setEnumRefValue(editor("Colors", "R", "G"), "enumref");
        long id = created.getLong("id");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, ENUM);
        assertEquals("Colors", stored.getString("name"));
        // The editor supplies no number, yet the stored enum has one, so the helper must fill it
        // in.
        assertFalse(stored.getString("number").isEmpty());
        assertEquals(Arrays.asList("R/R-name", "G/G-name"), items(id));

        IDataModel edit = editor("Renamed", "B");
        // Pointing the reference at the created enum makes the next call update that record
        // instead of creating another.
        edit.setValue("enumref", created);
        assertEquals(id, DataModelRefHelper.setEnumRefValue(edit, "enumref").getLong("id"));
        // The old R and G items are gone: the edited items replace the stored list rather than
        // merge with it.
        assertEquals(Arrays.asList("B/B-name"), items(id));
        // The name stays "Colors" although the editor says "Renamed", so an update changes only
        // the items.
        assertEquals("Colors", BusinessDataServiceHelper.loadSingle(id, ENUM).getString("name"));

        IDataModel twice = editor("Colors", "X", "X");
        twice.setValue("enumref", created);
        // Two items numbered "X" are rejected with the duplicate-number message before anything is
        // written.
        assertEquals("编码不能重复。", assertThrows(KDBizException.class, () -> DataModelRefHelper.setEnumRefValue(twice, "enumref")).getMessage());
        // The failed call leaves the previous single item B in place.
        assertEquals(Arrays.asList("B/B-name"), items(id));
    }
}
