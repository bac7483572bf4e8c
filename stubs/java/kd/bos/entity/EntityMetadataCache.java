// Stand-in for the platform's entity metadata cache: builds entity types from metadata/<entity>.txt on the classpath.
//
// Format of metadata/<entity>.txt (one entity; lines starting with '#' and blank lines are ignored):
//   table=<table>             main table (required); the id column is fid
//   view=<select>             the table is a read-only view over other tables, made by this select
//   route=<routeKey>          DB route key (default sys)
//   type=basedata|bill        entity class (default: plain main entity)
//   pk=text                   text ids (default: long ids)
//   billno=<field>            bill number field of a bill (default billno)
//   caption=<text>            display name
//   op=<key>,<type>[,<name>]  an operation: key, operation type, display name
//   <field> <kind> [column]   a field; the column defaults to f<field>
//   <entry> entry <table>     an entry in its own table (row id "id" fentryid, parent fid, "seq" fseq; the entry
//                             property has no alias, its type has the table);
//                             the indented lines after it are its fields
//   <field> mulbasedata:<entity> <table>   multi-select base data: rows (pkid fpkid, parent fid, fbasedataid)
// kinds: text, long, int, decimal, boolean, datetime, mltext (multi-language text),
//        combo[:<value>=<name>,...], basedata:<entity>
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> VIEWS = new ConcurrentHashMap<>();

    /** The select of an entity whose table is a view, or null. */
    public static String getViewSelect(String name) {
        getDataEntityType(name);
        return VIEWS.get(name);
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = CACHE.get(name);
        if (t == null) {
            t = load(name);
            CACHE.put(name, t);
        }
        return t;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        return getDataEntityType(name).getOperations();
    }

    /** Names of all entities that have a metadata file on the classpath (directories only). */
    public static List<String> entityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".txt")) {
                        names.add(f.getName().substring(0, f.getName().length() - 4));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static MainEntityType load(String name) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + name + ".txt");
        if (in == null) {
            throw new KDBizException("No metadata of entity " + name);
        }
        Map<String, String> head = new LinkedHashMap<>();
        List<String[]> fields = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) {
                    continue;
                }
                int eq = s.indexOf('=');
                if (eq > 0 && !s.substring(0, eq).contains(" ")) {
                    if (s.startsWith("op=")) {
                        ops.add(s.substring(3));
                    } else {
                        head.put(s.substring(0, eq), s.substring(eq + 1).trim());
                    }
                } else {
                    String[] t = s.split("\\s+");
                    fields.add(new String[]{line.startsWith(" ") || line.startsWith("\t") ? "1" : "", t[0], t[1], t.length > 2 ? t[2] : null});
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad metadata of entity " + name + ": " + e, e);
        }
        String type = head.getOrDefault("type", "");
        MainEntityType main = "basedata".equals(type) ? new BasedataEntityType(name)
                : "bill".equals(type) ? new BillEntityType(name) : new MainEntityType(name);
        if (main instanceof BillEntityType && head.containsKey("billno")) {
            ((BillEntityType) main).setBillNo(head.get("billno"));
        }
        main.setAlias(head.get("table"));
        if (head.containsKey("view")) {
            VIEWS.put(name, head.get("view"));
        }
        main.setDBRouteKey(head.getOrDefault("route", "sys"));
        if (head.containsKey("caption")) {
            main.setDisplayName(new LocaleString(head.get("caption")));
        }
        for (String op : ops) {
            String[] o = op.split(",");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", o[0].trim());
            m.put("type", o.length > 1 ? o[1].trim() : o[0].trim());
            m.put("name", Collections.singletonMap("zh_CN", o.length > 2 ? o[2].trim() : o[0].trim()));
            main.getOperations().add(m);
        }
        boolean textPk = "text".equals(head.get("pk"));
        main.addProperty(alias(new PKFieldProp("id", textPk ? String.class : Long.class), "fid"));
        EntityType owner = main;
        for (String[] f : fields) {
            if (f[0].isEmpty()) {
                owner = main;
            }
            if ("entry".equals(f[2])) {
                EntryType entry = new EntryType(f[1]);
                entry.setAlias(f[3]);
                entry.setParent(main);
                entry.setDBRouteKey(main.getDBRouteKey());
                entry.addProperty(alias(new PKFieldProp("id", Long.class), "fentryid"));
                entry.addProperty(alias(new FieldProp("seq", Integer.class, 0), "fseq"));
                main.addProperty(alias(new EntryProp(f[1], entry), ""));
                owner = entry;
            } else {
                owner.addProperty(property(f[1], f[2], f[3]));
            }
        }
        return main;
    }

    private static DynamicProperty property(String name, String kind, String column) {
        String k = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        DynamicProperty p;
        switch (k) {
            case "text": p = new FieldProp(name, String.class, ""); break;
            case "long": p = new LongProp(name, Long.class, 0L); break;
            case "int": p = new IntegerProp(name, Integer.class, 0); break;
            case "decimal": p = new DecimalProp(name, BigDecimal.class, BigDecimal.ZERO); break;
            case "boolean": p = new BooleanProp(name, Boolean.class, false); break;
            case "datetime": p = new DateTimeProp(name, Date.class, null); break;
            case "mltext": p = new MuliLangTextProp(name); break;
            case "basedata": p = new BasedataProp(name, arg); break;
            case "combo":
                ComboProp c = new ComboProp(name);
                for (String item : arg == null ? new String[0] : arg.split(",")) {
                    String[] vn = item.split("=", 2);
                    c.getComboItems().add(new ValueMapItem(vn[0], new LocaleString(vn.length > 1 ? vn[1] : vn[0])));
                }
                p = c;
                break;
            case "mulbasedata":
                DynamicObjectType item = new DynamicObjectType(name);
                item.setAlias(column);
                item.addProperty(alias(new PKFieldProp("pkid", Long.class), "fpkid"));
                item.addProperty(alias(new BasedataProp("fbasedataid", arg), "fbasedataid"));
                return alias(new MulBasedataProp(name, item, arg), column);
            default: throw new IllegalArgumentException("Unknown field kind " + kind + " of " + name);
        }
        return alias(p, column != null ? column : "f" + name);
    }

    private static <T extends DynamicProperty> T alias(T p, String alias) {
        p.setAlias(alias);
        return p;
    }
}
