// Stand-in for the platform's business data service: whole objects from the store (entries included, references
// loaded on first read).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * The fields argument is ignored, so whole objects come back, where the platform loads only
     * the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.loadAll(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /** By pks: the objects by pk. Given objects of the type: fills their base data references from the store. */
    public static Map<Object, DynamicObject> loadRefence(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks.length > 0 && pks[0] instanceof DynamicObject) {
            for (Object o : pks) {
                DynamicObject d = (DynamicObject) o;
                type.getProperties().stream().filter(p -> p instanceof BasedataProp).forEach(p -> {
                    Object id = d.get(p.getName() + "_id");
                    d.set(p, DynamicObject.isEmptyId(id) ? null : ((BasedataProp) p).loadReference(id));
                });
            }
            return map;
        }
        for (DynamicObject o : load(pks, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (DynamicObject.isEmptyId(pk)) {
            return null;
        }
        List<DynamicObject> list = ORM.loadAll(entity, Arrays.asList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The fields argument is ignored here too, so every property is loaded.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> list = ORM.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The fields argument is ignored, and the first object that passes the filters is returned.
     */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
