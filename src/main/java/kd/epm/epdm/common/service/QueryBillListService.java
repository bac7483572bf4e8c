/*
 * Loads one page of list data for an entity. Every top-level, non-collection property is selected
 * using the list provider's filters and order. Each column is copied onto the list-type properties
 * that match it by name or by a shared alias, and one DynamicObject is built per row. Base-data
 * properties are not set from the row: buildDynamicObject adds their ids to a collector keyed by
 * base entity and queues a Runnable. Once the DataSet is closed, getData loads each entity's ids
 * in one batch and then runs the queue, so the collector and action list are shared by all rows of
 * a call and the actions must run after the loads.
 */
package kd.epm.epdm.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 列表取数：按列表的过滤、排序查询实体，把行转成列表的数据对象，基础资料批量加载后回填
 */
public class QueryBillListService {

    /** 查询的实体 */
    protected final String entityNumber;
    /**
     * Read on every call to getFilters and getOrderBy, so both reflect the query builder's current
     * state rather than its state at construction.
     */
    protected final IListDataProvider listDataProvider;

    public QueryBillListService(String entityNumber, IListDataProvider listDataProvider) {
        this.entityNumber = entityNumber;
        this.listDataProvider = listDataProvider;
    }

    public QFilter[] getFilters() {
        QFilter[] filters = listDataProvider.getQueryBuilder().getFilters();
        // A null filter array becomes an empty one, so the query always receives an array.
        return filters == null ? new QFilter[0] : filters;
    }

    public String getOrderBy() {
        return listDataProvider.getQueryBuilder().getOrderBy();
    }

    /**
     * 一页列表数据：查询实体的全部字段，按属性名或共用的字段别名对应到列表类型的字段
     */
    public DynamicObjectCollection getData(DynamicObjectType listType, int start, int limit) {
        // Top-level property names in metadata order; the LinkedHashSet keeps that order for both
        // the select clause and the per-row loop.
        Set<String> selectFields = new LinkedHashSet<>(MetadataUtil.getAllProperties(entityNumber).keySet());
        // Entry collections are dropped, so the select list holds only non-collection properties.
        selectFields.removeIf(f -> EntityMetadataCache.getDataEntityType(entityNumber).getProperty(f) instanceof DynamicCollectionProperty);
        Map<String, String> listAlias = MetadataUtil.getPropertyToAlias(listType.getName());
        Map<String, String> aliasToField = MetadataUtil.getAliasToPropertyName(entityNumber);
        // Maps a selected field to the list properties it feeds; it is a multimap because one
        // column may feed several list properties.
        Multimap<String, String> map = ArrayListMultimap.create();
        Map<String, BasedataProp> keyBase = new HashMap<>(16);
        for (IDataEntityProperty p : listType.getProperties()) {
            String name = p.getName();
            String alias = listAlias.get(name);
            // A list property matches by its own name first, else through its alias: alias fx is
            // upper-cased to FX to fit the alias map's keys, and if FX resolves to entity property
            // y, the map records y -> x.
            String real = selectFields.contains(name) ? name : alias == null ? null : aliasToField.get(alias.toUpperCase(Locale.ROOT));
            // Aliases that resolve to row fields named entry.field, or to a dropped collection,
            // are not in selectFields and are ignored.
            if (real != null && selectFields.contains(real)) {
                map.put(real, name);
                if (p instanceof BasedataProp) {
                    keyBase.put(name, (BasedataProp) p);
                }
            }
        }
        DynamicObjectCollection data = new DynamicObjectCollection(listType, null);
        Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector = new HashMap<>(4);
        List<Runnable> action = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources before any base data is loaded; range limits
        // it to the requested page.
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), entityNumber, String.join(",", selectFields),
                getFilters(), getOrderBy()).range(start, limit)) {
            buildData(data, rows, listType, selectFields, map, keyBase, collector, action);
        }
        // One loadRefence per base entity, skipped when no ids were collected; the ids sit in a
        // HashSet, so a repeated id is loaded once.
        collector.forEach((entity, ids) -> {
            if (!ids.item1.isEmpty()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                ids.item2.putAll(BusinessDataServiceHelper.loadRefence(ids.item1.toArray(), type));
            }
        });
        // Must run after the loads: an action run earlier would set its property to null, and ids
        // the load did not return still end up as null.
        action.forEach(Runnable::run);
        return data;
    }

    public void buildData(DynamicObjectCollection data, DataSet rows, DynamicObjectType dynamicObjectType, Set<String> newSelectFields,
                          Multimap<String, String> map, Map<String, BasedataProp> keyBase,
                          Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector, List<Runnable> action) {
        while (rows.hasNext()) {
            data.add(buildDynamicObject(rows.next(), dynamicObjectType, newSelectFields, map, keyBase, collector, action));
        }
    }

    /**
     * 由一行数据构建列表数据对象；基础资料字段先收集id，加载后由action回填
     */
    public DynamicObject buildDynamicObject(Row row, DynamicObjectType dynamicObjectType, Set<String> newSelectFields,
                                            Multimap<String, String> map, Map<String, BasedataProp> keyBase,
                                            Map<String, Tuple<Set<Object>, Map<Object, DynamicObject>>> collector,
                                            List<Runnable> action) {
        DynamicObject obj = new DynamicObject(dynamicObjectType);
        for (String field : newSelectFields) {
            Object value = row.get(field);
            // A field with no mapping falls back to its own name, and names the list type lacks
            // are skipped.
            for (String dynField : map.containsKey(field) ? map.get(field) : Collections.singleton(field)) {
                if (!obj.containsProperty(dynField)) {
                    continue;
                }
                BasedataProp prop = keyBase.get(dynField);
                if (prop == null) {
                    obj.set(dynField, value);
                } else if (!DynamicObject.isEmptyId(value)) {
                    // Keyed by base entity id, so list properties that refer to the same base
                    // entity share one id set and one load.
                    Tuple<Set<Object>, Map<Object, DynamicObject>> refs = collector.computeIfAbsent(prop.getBaseEntityId(),
                            k -> new Tuple<>(new HashSet<>(), new HashMap<>()));
                    refs.item1.add(value);
                    // The action reads item2 only when it runs, which is why it captures the
                    // shared tuple instead of looking up a value now.
                    action.add(() -> obj.set(dynField, refs.item2.get(value)));
                }
            }
        }
        return obj;
    }
}
