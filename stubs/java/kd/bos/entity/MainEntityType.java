// Stand-in for the platform's main entity type: table, DB route, entries, operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    protected final List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(name, this);
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                map.put(p.getName(), (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType());
            }
        }
        return map;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) {
            for (IDataEntityProperty p : e.getProperties()) {
                if (!(p instanceof EntryProp) && p != e.getPrimaryKey()) {
                    map.putIfAbsent(p.getName(), p);
                }
            }
        }
        return map;
    }
}
