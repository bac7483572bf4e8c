// Stand-in for the platform's dynamic data object: property values by name, dotted paths ("a.b") and "<ref>_id" access.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0) || id.toString().trim().isEmpty();
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty ref = refProperty(name);
        if (ref != null) {
            Object o = values.get(ref.getName());
            return o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : values.get(ref.getName() + "_id");
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private IDataEntityProperty refProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p instanceof DynamicComplexProperty ? p : null;
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (v == null && p instanceof DynamicCollectionProperty) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            values.put(name, v);
        } else if (v == null && p instanceof BasedataProp && !isEmptyId(values.get(name + "_id"))) {
            v = ((BasedataProp) p).loadReference(values.get(name + "_id"));
            values.put(name, v);
        }
        return v;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        IDataEntityProperty ref = refProperty(name);
        if (ref == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        values.remove(ref.getName());
        values.put(name, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String name = p.getName();
        if (p instanceof DynamicComplexProperty) {
            boolean obj = value instanceof DynamicObject;
            values.put(name, obj ? value : null);
            values.put(name + "_id", obj ? ((DynamicObject) value).getPkValue() : value);
        } else if (p instanceof MuliLangTextProp && value instanceof String) {
            values.put(name, new LocaleString((String) value));
        } else {
            values.put(name, value);
        }
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public String getString(String name) {
        return str(get(name));
    }

    public String getString(IDataEntityProperty p) {
        return str(get(p));
    }

    private static String str(Object v) {
        return v == null ? null : v instanceof String ? (String) v : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v.toString().trim())) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
