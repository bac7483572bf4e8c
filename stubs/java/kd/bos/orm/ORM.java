// Stand-in for the platform's ORM, and the store behind the service helpers. Each entity, entry and multi-select
// base-data field has its own table (EntityMetadataCache documents the metadata); a reference column holds the id.
// Reads load the entity's objects and evaluate the QFilters in Java: a path naming an entry field gives one row
// per entry row (an object without entry rows gives one row of nulls).
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int from, int length) {
        return toDataSet(query(entity, fields, filters, orderBy, -1)).range(from, length);
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return load(entity, filters).size();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !load(entity, filters).isEmpty();
    }

    // ---- tables

    public static void createTables(MainEntityType t) {
        String view = EntityMetadataCache.getViewSelect(t.getName());
        if (view != null) {
            DB.execute(DBRoute.basedata, "CREATE FORCE VIEW IF NOT EXISTS " + t.getAlias() + " AS " + view);
            return;
        }
        String pk = sqlType(t.getPrimaryKey().getPropertyType());
        create(t.getAlias(), "fid", pk, columns(t));
        createChildren(t, pk);
    }

    /** Tables of the entries and multi-select fields of t (also those inside entries); fid holds the parent id. */
    private static void createChildren(DynamicObjectType t, String parentPk) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                Map<String, String> cols = columns(item);
                cols.put("fid", parentPk);
                create(item.getAlias(), item.getPrimaryKey().getAlias(), "BIGINT", cols);
                createChildren(item, "BIGINT");
            }
        }
    }

    private static void create(String table, String pkColumn, String pkType, Map<String, String> columns) {
        DBRoute r = DBRoute.basedata;
        DB.execute(r, "CREATE TABLE IF NOT EXISTS " + table + " (" + pkColumn + " " + pkType + " PRIMARY KEY)");
        columns.forEach((c, type) -> DB.execute(r, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c + " " + type));
    }

    private static Map<String, String> columns(DynamicObjectType t) {
        Map<String, String> cols = new LinkedHashMap<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && p != t.getPrimaryKey()) {
                cols.put(p.getAlias(), p instanceof BasedataProp ? sqlType(refType((BasedataProp) p)) : sqlType(p.getPropertyType()));
            }
        }
        return cols;
    }

    /** The id type of the referenced entity (long when it has no metadata). */
    private static Class<?> refType(BasedataProp p) {
        try {
            return p.getComplexType().getPrimaryKey().getPropertyType();
        } catch (KDBizException e) {
            return Long.class;
        }
    }

    private static String sqlType(Class<?> c) {
        if (c == Long.class) {
            return "BIGINT";
        } else if (c == Integer.class) {
            return "INT";
        } else if (c == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (c == Boolean.class) {
            return "CHAR(1)";
        } else if (c == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    // ---- save and delete

    public static void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            MainEntityType t = (MainEntityType) o.getDataEntityType();
            Object id = ensureId(o);
            write(t.getAlias(), "fid", o, null);
            saveChildren(t, o, id);
        }
    }

    private static void saveChildren(DynamicObjectType t, DynamicObject o, Object id) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                DB.execute(DBRoute.basedata, "DELETE FROM " + item.getAlias() + " WHERE fid = ?", new Object[]{id});
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    Object rowId = ensureId(row);
                    if (item.getProperty("seq") != null) {
                        row.set("seq", ++seq);
                    }
                    write(item.getAlias(), item.getPrimaryKey().getAlias(), row, id);
                    saveChildren(item, row, rowId);
                }
            }
        }
    }

    private static Object ensureId(DynamicObject o) {
        Object id = o.getPkValue();
        if (DynamicObject.isEmptyId(id)) {
            id = o.getDataEntityType().getPrimaryKey().getPropertyType() == String.class ? ID.genStringId() : ID.genLongId();
            o.set(o.getDataEntityType().getPrimaryKey(), id);
        }
        return id;
    }

    private static void write(String table, String pkColumn, DynamicObject o, Object parentId) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                cols.add(p.getAlias());
                Object v = p instanceof DynamicComplexProperty ? o.get(p.getName() + "_id") : o.get(p);
                vals.add(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v);
            }
        }
        if (parentId != null) {
            cols.add("fid");
            vals.add(parentId);
        }
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        DB.execute(DBRoute.basedata, "MERGE INTO " + table + " (" + String.join(",", cols) + ") KEY (" + pkColumn + ") VALUES (" + marks + ")", vals.toArray());
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objs = load(entity, filters);
        for (DynamicObject o : objs) {
            Object[] id = {o.getPkValue()};
            DB.execute(DBRoute.basedata, "DELETE FROM " + t.getAlias() + " WHERE fid = ?", id);
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    String table = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getAlias();
                    DB.execute(DBRoute.basedata, "DELETE FROM " + table + " WHERE fid = ?", id);
                }
            }
        }
        return objs.size();
    }

    // ---- load

    /** Whole objects of the entity, all of them or those with the given ids, in id order. */
    public static List<DynamicObject> loadAll(String entity, Collection<?> ids) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        String where = ids == null ? "" : ids.isEmpty() ? " WHERE 1 = 0" : " WHERE fid IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?")) + ")";
        Object[] params = ids == null ? null : ids.toArray();
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("orm", DBRoute.basedata, "SELECT * FROM " + t.getAlias() + where + " ORDER BY fid", params)) {
            ds.forEachRemaining(r -> {
                DynamicObject o = read(t, r);
                objs.put(o.getPkValue(), o);
            });
        }
        loadChildren(t, objs, ids == null);
        return new ArrayList<>(objs.values());
    }

    /** Fills the entries and multi-select fields of the loaded objects (all rows of the tables when all is set). */
    private static void loadChildren(DynamicObjectType t, Map<Object, DynamicObject> objs, boolean all) {
        if (objs.isEmpty()) {
            return;
        }
        String where = all ? "" : " WHERE fid IN (" + String.join(",", java.util.Collections.nCopies(objs.size(), "?")) + ")";
        Object[] params = all ? null : objs.keySet().toArray();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                Map<Object, DynamicObject> rows = new LinkedHashMap<>();
                String sql = "SELECT * FROM " + item.getAlias() + where + " ORDER BY " + (item.getProperty("seq") != null ? "fseq" : item.getPrimaryKey().getAlias());
                try (DataSet ds = DB.queryDataSet("orm", DBRoute.basedata, sql, params)) {
                    ds.forEachRemaining(r -> {
                        DynamicObject parent = objs.get(convert(t.getPrimaryKey(), r.get("fid")));
                        if (parent != null) {
                            DynamicObject row = read(item, r);
                            parent.getDynamicObjectCollection(p.getName()).add(row);
                            rows.put(row.getPkValue(), row);
                        }
                    });
                }
                loadChildren(item, rows, all);
            }
        }
    }

    private static DynamicObject read(DynamicObjectType t, Row r) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                Object v = convert(p, r.get(p.getAlias()));
                if (p instanceof DynamicComplexProperty) {
                    o.set(p.getName() + "_id", v);
                } else if (v != null) {
                    o.set(p, v);
                }
            }
        }
        return o;
    }

    private static Object convert(IDataEntityProperty p, Object v) {
        Class<?> c = p instanceof BasedataProp ? refType((BasedataProp) p) : p.getPropertyType();
        if (v == null) {
            return p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null;
        } else if (c == Long.class) {
            return ((Number) v).longValue();
        } else if (c == Integer.class) {
            return ((Number) v).intValue();
        } else if (c == Boolean.class) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        } else if (p instanceof MuliLangTextProp) {
            return new LocaleString(v.toString());
        }
        return v;
    }

    /** The objects of the entity that pass the filters (in any of their entry rows). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Set<DynamicObject> result = new LinkedHashSet<>();
        for (Object[] ctx : contexts(entity, new ArrayList<>(), filters, null)) {
            result.add((DynamicObject) ctx[0]);
        }
        return new ArrayList<>(result);
    }

    /** Flat rows: one object per (object, entry row) passing the filters, holding the selected paths under their names. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Map<String, String> select = new LinkedHashMap<>();
        for (String f : fields == null || fields.trim().isEmpty() ? new String[]{"id"} : fields.split(",")) {
            String[] pa = f.trim().split("(?i)\\s+as\\s+");
            select.put(pa.length > 1 ? pa[1].trim() : pa[0], pa[0]);
        }
        List<String> paths = new ArrayList<>(select.values());
        List<Object[]> vals = new ArrayList<>();
        for (Object[] ctx : contexts(entity, new ArrayList<>(paths), filters, orderBy)) {
            if (top >= 0 && vals.size() >= top) {
                break;
            }
            vals.add(paths.stream().map(p -> resolve(ctx, p)).toArray());
        }
        DynamicObjectType flat = new DynamicObjectType(entity);
        int i = 0;
        for (String name : select.keySet()) {
            int at = i++;
            Class<?> type = vals.stream().filter(v -> v[at] != null).findFirst().<Class<?>>map(v -> v[at].getClass()).orElse(Object.class);
            flat.registerProperty(name, type, null, false);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(flat, null);
        for (Object[] v : vals) {
            DynamicObject row = rows.addNew();
            for (int k = 0; k < v.length; k++) {
                row.set(k, v[k]);
            }
        }
        return rows;
    }

    private static List<Object[]> contexts(String entity, List<String> paths, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> fs = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                fs.add(f);
                filterPaths(f, paths);
            }
        }
        String[] order = orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",");
        for (String o : order) {
            paths.add(o.trim().split("\\s+")[0]);
        }
        String entry = null;
        for (String path : paths) {
            String e = entryOf(t, path);
            entry = entry == null ? e : entry;
        }
        List<Object[]> ctxs = new ArrayList<>();
        for (DynamicObject o : loadAll(entity, null)) {
            List<DynamicObject> rows = entry == null ? null : o.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows == null || rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                Object[] ctx = {o, row, entry};
                if (fs.stream().allMatch(f -> f.test(p -> resolve(ctx, p)))) {
                    ctxs.add(ctx);
                }
            }
        }
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String o : order) {
            String[] words = o.trim().split("\\s+");
            Comparator<Object[]> c = Comparator.comparing(ctx -> comparable(resolve(ctx, words[0])), Comparator.nullsFirst(Comparator.naturalOrder()));
            cmp = cmp.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        ctxs.sort(cmp);
        return ctxs;
    }

    @SuppressWarnings("rawtypes")
    private static Comparable comparable(Object v) {
        return v instanceof Comparable ? (Comparable) v : v == null ? null : v.toString();
    }

    private static void filterPaths(QFilter f, List<String> paths) {
        paths.add(f.getProperty().trim());
        f.getNests(true).forEach(n -> paths.add(n.getFilter().getProperty().trim()));
    }

    /** The entry (or multi-select field) a path reads, or null. */
    private static String entryOf(MainEntityType t, String path) {
        String head = path.split("\\.")[0];
        IDataEntityProperty p = t.getProperty(head);
        if (p instanceof DynamicCollectionProperty) {
            return p.getName();
        }
        if (p == null) {
            for (IDataEntityProperty e : t.getProperties()) {
                if (e instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) e).getDynamicCollectionItemPropertyType().getProperty(head.replaceAll("_id$", "")) != null) {
                    return e.getName();
                }
            }
        }
        return null;
    }

    /** The value of a path in a context {object, entry row or null, entry name or null}. */
    private static Object resolve(Object[] ctx, String path) {
        DynamicObject o = (DynamicObject) ctx[0];
        String entry = (String) ctx[2];
        String head = path.split("\\.")[0];
        if (entry != null && head.equalsIgnoreCase(entry)) {
            return ctx[1] == null ? null : path.indexOf('.') < 0 ? ((DynamicObject) ctx[1]).getPkValue() : value((DynamicObject) ctx[1], path.substring(path.indexOf('.') + 1));
        }
        if (entry != null && !o.containsProperty(head) && !o.containsProperty(head.replaceAll("_id$", ""))) {
            return ctx[1] == null ? null : value((DynamicObject) ctx[1], path);
        }
        return value(o, path);
    }

    private static Object value(DynamicObject o, String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            IDataEntityProperty p = o.getDataEntityType().getProperty(head);
            if (p instanceof DynamicComplexProperty && rest.equalsIgnoreCase("id")) {
                return o.get(head + "_id");
            }
            Object h = o.get(head);
            return h instanceof DynamicObject ? value((DynamicObject) h, rest) : null;
        }
        IDataEntityProperty p = o.getDataEntityType().getProperty(path);
        if (p instanceof DynamicComplexProperty) {
            return o.get(path + "_id");
        }
        Object v = o.get(path);
        return v instanceof LocaleString ? v.toString() : v;
    }

    /** The flat rows of a query as a data set, columns named as selected. */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        DynamicObjectType t = rows.getDynamicObjectType();
        Field[] fs = new Field[t.getProperties().size()];
        for (int i = 0; i < fs.length; i++) {
            IDataEntityProperty p = t.getProperties().get(i);
            fs[i] = new Field(p.getName(), DataType.of(p.getPropertyType()));
        }
        List<Object[]> list = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] vals = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                vals[i] = r.get(i);
            }
            list.add(vals);
        }
        return new DataSet(new RowMeta(fs), list);
    }
}
