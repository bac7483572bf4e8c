/*
 * Test seeding helpers that set alternating name and value arguments on an object, on a new entry
 * row, or on a new entity object that is then saved.
 */
package kd.epm.epdm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The tests' seeding calls: name/value pairs set on an object or a new entry row, or a new object saved through the platform. */
public final class TestSeed {

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        // Saves the object as a one-element array and returns that same instance.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static DynamicObject set(DynamicObject o, Object... values) {
        // Arguments alternate name then value; names must be Strings, and an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    public static DynamicObject row(DynamicObject o, String entry, Object... values) {
        return set(o.getDynamicObjectCollection(entry).addNew(), values);
    }

    private TestSeed() {
    }
}
