/*
 * Flattens an entity's metadata into maps between property names and aliases. The private collect
 * walks the top-level properties and recurses into each EntryProp's row type with the prefix entry
 * plus a dot. It passes on only properties with a non-empty alias, so entries themselves never
 * appear and row fields read like e.f. getAllProperties instead lists only top-level properties,
 * entries included, whatever their alias.
 */
package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 实体元数据的属性与字段别名映射，分录字段以“分录.字段”为属性名
 */
public class MetadataUtil {

    /**
     * 属性名 -> 别名，只含有别名的字段
     */
    public static Map<String, String> getPropertyToAlias(String entity) {
        // LinkedHashMap keeps the order of the metadata walk.
        Map<String, String> map = new LinkedHashMap<>(16);
        collect(entity, (name, p) -> map.put(name, p.getAlias()));
        return map;
    }

    /**
     * 大写别名 -> 属性名
     */
    public static Map<String, String> getAliasToPropertyName(String entity) {
        Map<String, String> map = new HashMap<>(16);
        // Upper-cased keys make lookups case-insensitive; aliases that are equal up to case
        // collide, and the one later in the walk wins.
        collect(entity, (name, p) -> map.put(p.getAlias().toUpperCase(Locale.ROOT), name));
        return map;
    }

    /**
     * 大写别名 -> 属性
     */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String entity) {
        Map<String, IDataEntityProperty> map = new HashMap<>(16);
        collect(entity, (name, p) -> map.put(p.getAlias().toUpperCase(Locale.ROOT), p));
        return map;
    }

    /**
     * 实体的全部（一级）属性名 -> 别名，分录以分录名出现
     */
    public static Map<String, String> getAllProperties(String entity) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            // There is no alias filter here, so the value may be null or empty.
            map.put(p.getName(), p.getAlias());
        }
        return map;
    }

    public static DBRoute getDBRouteByMeta(String entity) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        // The route is built from the metadata's DB route key.
        return new DBRoute(type.getDBRouteKey());
    }

    private static void collect(String entity, BiConsumer<String, IDataEntityProperty> action) {
        collect("", MetadataServiceHelper.getDataEntityType(entity).getProperties(), action);
    }

    private static void collect(String prefix, DataEntityPropertyCollection properties,
                                BiConsumer<String, IDataEntityProperty> action) {
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                // The nested prefix is only this entry's name and a dot, and it replaces the outer
                // prefix.
                collect(p.getName() + ".", ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties(), action);
            } else if (StringUtils.isNotEmpty(p.getAlias())) {
                action.accept(prefix + p.getName(), p);
            }
        }
    }

    private MetadataUtil() {
    }
}
