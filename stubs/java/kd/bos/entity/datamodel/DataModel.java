// Stand-in for the platform's data model of a form, backed by a DynamicObject of the form's entity.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    @Override
    public MainEntityType getDataEntityType() { return (MainEntityType) dataEntity.getDataEntityType(); }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    @Override
    public IDataEntityProperty getProperty(String key) { return getDataEntityType().getAllFields().get(key); }

    @Override
    public Object getValue(String key) { return dataEntity.get(key); }

    /**
     * This stub sets the value directly and fires no change events, unlike the platform's model,
     * which notifies its listeners.
     */
    @Override
    public void setValue(String key, Object value) { dataEntity.set(key, value); }

    /** Sets a field of the given row of the entry holding the field. */
    @Override
    public void setValue(String key, Object value, int row) { getEntryEntity(entryOf(key)).get(row).set(key, value); }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) { return dataEntity.getDynamicObjectCollection(entryKey); }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** The focused row of an entry: the row last created or set, else the first. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey, 0); }

    private String entryOf(String key) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("No entry field " + key + " in " + dataEntity.getDataEntityType().getName());
    }
}
