// Stand-in for the platform's save service: writes the objects (entries included) to the store, giving new ones ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        ORM.save(objs);
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        ORM.save(objs);
    }
}
