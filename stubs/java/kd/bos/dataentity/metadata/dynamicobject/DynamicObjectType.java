// Stand-in for the platform's dynamic object type: a named list of properties, aliased to a table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    protected String name;
    protected String alias;
    protected IDataEntityType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public <T extends DynamicProperty> T addProperty(T p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) p;
        }
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        return addProperty(p);
    }

    /**
     * This stub ignores readOnly, so every registered property can still be set, unlike the
     * platform, which makes such a property read-only.
     */
    public DynamicSimpleProperty registerProperty(String name, Class<?> type, Object defaultValue, boolean readOnly) {
        return addProperty(new DynamicSimpleProperty(name, type, defaultValue));
    }

    @Override
    public String toString() {
        return name;
    }
}
