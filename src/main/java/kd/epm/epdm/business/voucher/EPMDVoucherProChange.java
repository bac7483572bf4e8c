/*
 * Rewrites query filters written against voucher fields so that they name the matching fields of
 * the voucher description entity, pairing the two entities through property aliases. The
 * constructor reads both entities' metadata once, filling a name-to-alias lookup, an alias-to-name
 * lookup and a record of aliased basedata fields. Every later rewrite only reads these maps.
 * changeFilter walks each filter and its nested conditions, renames fields (also inside full-text
 * values), turns id conditions into number, source-system and source-type conditions, and finally
 * neutralises any voucherrows condition. Filters are edited in place, and the list passed in is
 * the one returned.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.util.MetadataUtil;

public class EPMDVoucherProChange {

    /*
     * 属性名-别名
     */
    private final Map<String, String> propertyToAlias;

    /*属性别名-属性名*/
    private final Map<String, String> aliasToPropertyName;

    /*基础资料属性*/
    private final Map<String, BasedataProp> namePropertyMap = new HashMap<>(16);

    public EPMDVoucherProChange() {
        // The field initialiser for namePropertyMap runs before this body, so the map already
        // exists when this scan fills it.
        this.propertyToAlias = getPropertyToAlias("epdm_voucher");
        this.aliasToPropertyName = MetadataUtil.getAliasToPropertyName("epdm_voucherdesc");
    }

    public QFilter[] changeFilterByArray(QFilter[] filters) {
        // Copies the array into a mutable list so that changeFilter can append to it; the QFilter
        // objects themselves are still edited in place.
        return changeFilter(Lists.newArrayList(filters)).toArray(new QFilter[0]);
    }

    /**
     * The list must support addAll whenever an id condition is converted; the returned list holds
     * the same, now mutated, QFilter objects.
     */
    public List<QFilter> changeFilter(List<QFilter> filters) {
        List<QFilter> rs = new ArrayList<>(16);
        for (QFilter qf : filters) {
            QFBuilder.iterator(qf, (f) -> {
                String property = f.getProperty();
                if ("ftlike".equals(f.getCP())) {
                    ftlikeValue(f);
                } else if ("id".equalsIgnoreCase(property)) {
                    // When the id value parses, the original condition becomes the always-true 1 =
                    // 1 and the replacement is queued, so the id test is swapped rather than
                    // added. If nothing parses, the id condition keeps its property unchanged.
                    QFilter uniFilter = uniFilter(f);
                    if (null != uniFilter) {
                        f.__setProperty("1");
                        f.__setCP("=");
                        f.__setValue(1);
                        rs.add(uniFilter);
                    }
                } else {
                    transNewProperty(f, property);
                }
            });
        }
        // Appended only after the walk, so the new number and source conditions are never passed
        // through renaming.
        if (CollectionUtils.isNotEmpty(rs)) {
            filters.addAll(rs);
        }
        this.removeVoucherrows(filters);
        return filters;
    }

    /**
     * A full-text value holds a property list and a search value joined by S_SPLIT; only the
     * comma-separated names are mapped, e.g. a,b plus separator plus x becomes mapped(a),mapped(b)
     * plus separator plus x. Segments between the first and last are dropped.
     */
    private QFilter ftlikeValue(QFilter filter) {
        Object value = filter.getValue();
        String valueStr = value.toString();

        String[] valueSplit = valueStr.split(SystemSeparator.S_SPLIT + "");
        String properties = valueSplit[0];
        String val = valueSplit[valueSplit.length - 1];
        String[] pArr = properties.split(",");
        StringJoiner propertyJoiner = new StringJoiner(",");
        for (String singleP : pArr) {
            String newProperty = getNewProperty(singleP);
            propertyJoiner.add(newProperty);
        }

        String newVal = propertyJoiner.toString() + SystemSeparator.S_SPLIT + val;
        filter.__setValue(newVal);
        return filter;
    }

    private QFilter transNewProperty(QFilter oldFilter, String property) {
        String newProperty = getNewProperty(property);
        oldFilter.__setProperty(newProperty);
        return oldFilter;
    }

    /**
     * For in, each element of a collection value is parsed and the resulting conditions are OR-ed
     * onto the first; elements that fail to parse are skipped, and a non-collection value gives
     * null. Any other operator parses the single value as one key.
     */
    private QFilter uniFilter(QFilter filter) {
        String cp = filter.getCP();
        Object value = filter.getValue();
        if ("in".equals(cp)) {
            List<QFilter> list = new ArrayList<>(16);
            if (value instanceof Collection) {
                Iterator iterator = ((Collection) value).iterator();
                while (iterator.hasNext()) {
                    Object valueSingle = iterator.next();
                    QFilter numberSourceFilter = buildNumberSourceFilter(valueSingle);
                    if (null != numberSourceFilter) {
                        list.add(numberSourceFilter);
                    }
                }
            }
            if (!list.isEmpty()) {
                QFilter first = list.remove(0);
                for (QFilter qFilter : list) {
                    first.or(qFilter);
                }
                return first;
            }
        } else {
            return buildNumberSourceFilter(value);
        }
        return null;
    }

    private QFilter buildNumberSourceFilter(Object value) {
        // Splits on the full-width space and needs exactly three parts: V01, S1 and T1 joined this
        // way give numberrow = V01 and sourcesysrow = S1 and sourcestyperow = T1, while two or
        // four parts give null.
        String[] split = value.toString().split("　");
        if (split.length == 3) {
            return new QFilter("numberrow", "=", split[0]).and("sourcesysrow", "=", split[1]).and("sourcestyperow",
                    "=", split[2]);
        }
        return null;
    }


    /**
     * Returns null when an alias exists but the description entity has no name for it, and for a
     * dotted name that splits into one part, such as a name ending in a dot.
     */
    private String getNewProperty(String property) {
        if (!property.contains(".")) {
            // 不是分录属性
            String target = propertyToAlias.get(property);
            if (StringUtils.isEmpty(target)) {
                return property;
            } else {
                return aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
            }
        } else {
            String[] split = property.split("\\.");
            if (split.length > 1) {
                String prefix = split[0];
                // 基础资料属性
                if (namePropertyMap.containsKey(prefix)) {
                    // Never null here, because only aliased properties enter namePropertyMap,
                    // under the same key. E.g. org.number, with alias Org mapped from ORG to
                    // entity, gives entity.number.
                    String target = propertyToAlias.get(prefix);
                    String pro = aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
                    StringJoiner joiner = new StringJoiner(".");
                    joiner.add(pro);
                    for (int i = 1; i < split.length; i++) {
                        joiner.add(split[i]);
                    }
                    return joiner.toString();
                }
                // 分录属性
                String proName = prefix + "." + split[1];
                String target = propertyToAlias.get(proName);
                // Like a simple property, one without an alias is returned unchanged.
                if (StringUtils.isEmpty(target)) {
                    return property;
                }
                return aliasToPropertyName.get(target.toUpperCase(Locale.ROOT));
            }
        }
        return null;
    }

    public String changeOrderBy(String orderBy) {
        // 默认返回
        return orderBy;
    }

    public final Map<String, String> getPropertyToAlias(String entityNumber) {
        Map<String, String> map = new HashMap<>(16);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        getPropertyToAlias("", map, properties);
        return map;
    }

    /**
     * Recurses into each entry's row type and keys its fields as entry.field; the entry property
     * itself is not stored, and fields of a nested entry take only the inner entry's name as
     * prefix. Properties without an alias are skipped.
     */
    private void getPropertyToAlias(String prefix, Map<String, String> map, DataEntityPropertyCollection properties) {
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectType itemPropertyType = (((EntryProp) property).getDynamicCollectionItemPropertyType());
                getPropertyToAlias(name, map, itemPropertyType.getProperties());
                continue;
            }
            String alias;
            if (!StringUtils.isEmpty(alias = property.getAlias())) {
                String key = StringUtils.isNotEmpty(prefix) ? (prefix + "." + name) : name;
                map.put(key, alias);
                // 基础资料属性
                if (property instanceof BasedataProp) {
                    namePropertyMap.put(key, (BasedataProp) property);
                }
            }
        }
    }

    /**
     * Replaces each voucherrows condition with a constant: 1 = 1 at the top level or under AND,
     * which leaves an AND unchanged, and 1 = 0 under OR, which leaves an OR unchanged.
     */
    protected void removeVoucherrows(List<QFilter> filters) {
        for (QFilter e : filters) {
            iterator(e, filter -> {
                boolean isQfilter = filter instanceof QFilter;
                QFilter qfilter = isQfilter ? (QFilter) filter : ((QFilter.QFilterNest) filter).getFilter();
                if ("voucherrows".equals(qfilter.getProperty())) {
                    boolean isAnd = !isQfilter ? (((QFilter.QFilterNest) filter).isAnd()) : true;
                    qfilter.__setProperty("1");
                    qfilter.__setCP("=");
                    qfilter.__setValue(isAnd ? 1 : 0);
                }
            });
        }
    }

    /**
     * Visits the filter itself first, then each nest from getNests(true), so the consumer receives
     * both QFilter and QFilterNest objects and must tell them apart. A null filter is ignored.
     */
    public void iterator(QFilter qFilter, Consumer<Object> consumer) {
        if (qFilter != null) {
            consumer.accept(qFilter);
            for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
                consumer.accept(nest);
            }
        }
    }
}
