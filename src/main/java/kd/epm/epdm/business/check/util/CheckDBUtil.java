/*
 * Converts the caller's field keys for a checking model into the column aliases from its form's
 * entity metadata, so that selects, group-bys, order-bys, field-value maps and both kinds of
 * filter can be sent to the data-model service. Each rinse method reads the form's properties
 * through newDynamicObject(formRouteBean.getFormNum()) and swaps a key for its alias when a
 * property matches. Other helpers turn dynamic-object rows into lower-case alias maps, pick a
 * route bean by main model type, call the CUD service, and rebuild dynamic objects from a DataSet.
 * The class holds no state except its logger.
 */
package kd.epm.epdm.business.check.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelBizQueryParam;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.model.ddl.IFormRouteBean;
import kd.epm.epdm.business.check.model.ddl.MainModelRouteBean;
import kd.epm.epdm.business.check.model.scene.SceneRouteBean;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

import org.apache.commons.lang.StringUtils;

public class CheckDBUtil {

    /**
     * invokeDataModelCUDService writes to this logger on every call, not only on failure.
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, CheckDBUtil.class);

    /**
     * 构建查询字段-select fields
     *
     * @param formRouteBean 主模型路由
     * @param queryParam    校验参数
     * @return select query fields
     */
    public static Set<BizDataModelRequest.SelectField> buildSelectFields(IFormRouteBean formRouteBean,
                                                                   CheckBizModelQueryParam queryParam) {
        // A LinkedHashSet keeps select fields in the order they are added: the order of the field
        // keys, or the metadata property order.
        Set<BizDataModelRequest.SelectField> result = new LinkedHashSet<>(16);
        DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
        // Biz query params come with ready-made select fields. These are used as given, with no
        // alias lookup and no SUM marking.
        if (queryParam instanceof CheckBizModelBizQueryParam) {
            result.addAll(((CheckBizModelBizQueryParam) queryParam).getSelectFields());
        } else {
            // Properties with no alias, entry collections and ref-id primary keys get no select
            // field. Every other property becomes a field built from its alias and name, with SUM
            // applied when its name is in the sum fields.
            Consumer<IDataEntityProperty> mapper = prop -> {
                if (StringUtils.isEmpty(prop.getAlias())
                        || prop instanceof DynamicCollectionProperty
                        || (prop instanceof PKFieldProp && ((PKFieldProp) prop).isRefId())) {
                    return;
                }
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(prop.getAlias(), prop.getName());
                if (queryParam.getSumFields().contains(prop.getName())) {
                    selectField.setFunc("SUM");
                }
                result.add(selectField);
            };
            if (CollectionUtils.isNotEmpty(queryParam.getSelectFieldKeys())) {
                queryParam.getSelectFieldKeys().stream().filter(StringUtils::isNotEmpty).forEachOrdered(field -> {
                    // Only the text before the first dot is looked up. For example, "org.number"
                    // resolves to property "org", and the mapper then adds org's own field, so the
                    // ".number" part is dropped. A key that also yields no property is selected
                    // verbatim.
                    IDataEntityProperty p = properties.get(field.split("\\.")[0].trim());
                    if (p == null) {
                        // 模型中不存在的字段按原样查询
                        result.add(new BizDataModelRequest.SelectField(field, field, null));
                    } else {
                        mapper.accept(p);
                    }
                });
            } else {
                // When no field keys are given, every property that passes the mapper's checks is
                // selected.
                properties.forEach(mapper::accept);
            }
        }
        // Grouping without any sum field adds a COUNT over fid named "count". With sum fields
        // present, no count column is added.
        if (CollectionUtils.isNotEmpty(queryParam.getGroupFields()) && CollectionUtils.isEmpty(queryParam.getSumFields())) {
            result.add(new BizDataModelRequest.SelectField("fid", "count", "COUNT"));
        }

        return result;
    }


    /**
     * 清洗group by字段
     *
     * @param formRouteBean 主模型路由
     * @param queryParam    校验参数
     * @return group by字段
     */
    public static List<String> rinseGroupByFields(IFormRouteBean formRouteBean, CheckBizModelQueryParam queryParam) {
        List<String> result = new ArrayList<>(16);

        // Group keys that match no property are dropped silently, unlike unknown select keys,
        // which are kept.
        if (!CollectionUtil.isEmpty(queryParam.getGroupFields())) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            queryParam.getGroupFields().forEach(f -> {
                IDataEntityProperty property = properties.get(f);
                if (property != null) {
                    result.add(property.getAlias());
                }
            });
        }
        return result;
    }


    /**
     * 清洗排序字段
     *
     * @param formRouteBean 主模型路由
     * @param queryParam    校验参数
     * @return orderBy子句
     */
    public static String rinseOrderByString(IFormRouteBean formRouteBean, CheckBizModelQueryParam queryParam) {
        if (StringUtils.isNotEmpty(queryParam.getOrderBy())) {
            StringBuilder sb = new StringBuilder();
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            // Each comma-separated clause is split on spaces, and every token whose text before
            // the first dot names a property becomes that property's alias. Other tokens, such as
            // "asc" or unknown names, are kept as written. For example, "number desc,org.name"
            // with aliases fnumber and forgid becomes "fnumber desc ,forgid ,".
            Arrays.stream(queryParam.getOrderBy().split(",")).forEach(s -> {
                if (StringUtils.isNotEmpty(s)) {
                    Arrays.stream(s.split(" ")).forEach(f -> {
                        String key = f.split("\\.")[0];
                        if (StringUtils.isNotEmpty(key) && properties.get(key) != null && !"desc".equals(key)) {
                            sb.append(properties.get(key).getAlias());
                        } else {
                            sb.append(f);
                        }
                        sb.append(" ");
                    });
                    sb.append(",");
                }
            });
            // Only the trailing comma is cut, so the earlier example returns "fnumber desc ,forgid
            // ". The spaces around tokens stay.
            return sb.substring(0, sb.length() - 1);
        }
        // A null or empty orderBy yields null rather than an empty string.
        return null;
    }

    /**
     * 清洗fieldValue
     *
     * @param formRouteBean 主模型路由
     * @param fieldValues   传参数据
     * @return fieldValue
     */
    public static Map<String, Object> rinseFieldValues(IFormRouteBean formRouteBean, Map<String, Object> fieldValues) {
        Map<String, Object> fieldValueNew = new HashMap<>(16);
        DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
        // Known keys are stored under their alias and unknown keys under themselves. If an unknown
        // key equals another key's alias, one value overwrites the other in the new map.
        fieldValues.forEach((k, v) -> {
            if (properties.containsKey(k)) {
                fieldValueNew.put(properties.get(k).getAlias(), v);
            } else {
                fieldValueNew.put(k, v);
            }
        });
        return fieldValueNew;
    }


    /**
     * 清洗过滤条件
     *
     * @param formRouteBean 主模型路由
     * @param filters       javaApi过滤条件
     * @return filters
     */
    public static QFBuilder rinseFilters(IFormRouteBean formRouteBean, List<QFilter> filters) {
        QFBuilder qfBuilder = new QFBuilder();
        if (!CollectionUtil.isEmpty(filters)) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            // The caller's QFilter objects are changed in place through __setProperty. The outer
            // filter gets a lower-cased alias, while filters from recombine() and their nests get
            // the alias as it is.
            filters.forEach(p -> {
                IDataEntityProperty property = properties.get(p.getProperty());
                if (property != null) {
                    p.__setProperty(property.getAlias().toLowerCase(Locale.ENGLISH));
                }
                // It is the recombined filters, not the outer one, that are added to the builder,
                // each after its own property and its nested filters' properties have been mapped.
                for (QFilter qf : p.recombine()) {
                    IDataEntityProperty property1 = properties.get(qf.getProperty());
                    if (property1 != null) {
                        qf.__setProperty(property1.getAlias());
                    }
                    qf.getNests(true).forEach(q -> {
                        IDataEntityProperty property2 = properties.get(q.getFilter().getProperty());
                        if (property2 != null) {
                            q.getFilter().__setProperty(property2.getAlias());
                        }
                    });
                    qfBuilder.add(qf);
                }
            });
        }
        return qfBuilder;
    }

    /**
     * Changes the given filters in place and returns the same list, which is null when the input
     * is null. Only the top-level field and the fields in its direct and/or lists are mapped,
     * always to lower-case aliases. Filters nested deeper inside those lists are not visited.
     */
    public static List<EPDMFilter> rinseEPDMFilters(IFormRouteBean formRouteBean, List<EPDMFilter> filters) {
        if (!CollectionUtil.isEmpty(filters)) {
            DataEntityPropertyCollection properties = BusinessDataServiceHelper.newDynamicObject(formRouteBean.getFormNum()).getDataEntityType().getProperties();
            filters.forEach(epf -> {
                IDataEntityProperty property = properties.get(epf.getField());
                if (property != null) {
                    epf.setField(property.getAlias().toLowerCase(Locale.ENGLISH));
                }
                if (null != epf.getAnd() && !epf.getAnd().isEmpty()) {
                    for (EPDMFilter q : epf.getAnd()) {
                        IDataEntityProperty property2 = properties.get(q.getField());
                        if (property2 != null) {
                            q.setField(property2.getAlias().toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
                if (null != epf.getOr() && !epf.getOr().isEmpty()) {
                    for (EPDMFilter q : epf.getOr()) {
                        IDataEntityProperty property2 = properties.get(q.getField());
                        if (property2 != null) {
                            q.setField(property2.getAlias().toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
            });
        }
        return filters;
    }

    /**
     * 将动态对象行转换为以小写字段别名为键的Map，主键为空时生成新主键
     */
    public static List<Map<String, Object>> convertCURDRows(Collection<DynamicObject> rows) {
        // The first row's type is used for every row, so all rows must share one type. An empty
        // collection fails here when next() is called on an empty iterator.
        DynamicObjectType metadata = rows.iterator().next().getDynamicObjectType();
        ISimpleProperty primaryKey = metadata.getPrimaryKey();
        // Uses the same exclusions as the select mapper: no alias, entry collections and ref-id
        // primary keys.
        Set<IDataEntityProperty> properties = metadata.getProperties().stream()
                .filter(p -> !kd.bos.util.StringUtils.isEmpty(p.getAlias())
                        && !(p instanceof DynamicCollectionProperty)
                        && (!(p instanceof PKFieldProp) || !((PKFieldProp) p).isRefId()))
                .collect(Collectors.toSet());
        // Rows are mapped on a parallel stream. Each worker builds its own map, and collect keeps
        // the source collection's encounter order. A referenced object is stored as its primary
        // key value, and a Date is stored as a Timestamp with the same millis.
        return rows.parallelStream().map(row -> {
            Map<String, Object> rowMap = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                Object value = row.get(property.getName());
                if (value instanceof DynamicObject) {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), ((DynamicObject) value).getPkValue());
                } else if (value instanceof Date) {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), new Timestamp(((Date) value).getTime()));
                } else {
                    rowMap.put(property.getAlias().toLowerCase(Locale.ENGLISH), value);
                }
            }
            Object pkValue = row.get(primaryKey.getName());
            // A missing primary key, or one that IDUtils treats as null after toLong2, gets a
            // fresh global long id under the lower-case key alias. This overwrites the value the
            // loop put there. Only the map changes, not the source row.
            if (pkValue == null || IDUtils.isNull(IDUtils.toLong2(pkValue))) {
                rowMap.put(primaryKey.getAlias().toLowerCase(Locale.ENGLISH), GlobalIdUtil.genGlobalLongId());
            }
            return rowMap;
        }).collect(Collectors.toList());
    }

    /**
     * 根据主模型类型获取模型路由信息
     *
     * @param sceneRouteBean 场景路由
     * @param modeltype      主模型类型
     * @return 模型路由信息
     */
    public static IFormRouteBean searchFormRouteBean(SceneRouteBean sceneRouteBean, CheckMainModelTypeEnum modeltype) {
        // A null type returns EMPTYROUTE, and so does any enum constant not handled by the switch
        // below.
        if (modeltype == null) {
            return MainModelRouteBean.EMPTYROUTE;
        }
        switch (modeltype) {
            case VOURCHER:
                return sceneRouteBean.getVoucherModelRouteBean();
            case CHECKDETAIL:
                return sceneRouteBean.getCheckDetailReportFormRouteBean();
            case CHECKSUM:
                return sceneRouteBean.getCheckSumReportFormRouteBean();
            case BALANCE:
                return sceneRouteBean.getBalanceModelRouteBean();
            case ELIMINATE:
                return sceneRouteBean.getElimRouteBean();
        }
        return MainModelRouteBean.EMPTYROUTE;
    }

    /**
     * 调用 DataModelCUDService 进行数据模型的增删改
     *
     * @param methodName 方法名称
     * @param paras      方法参数
     * @param <T>        泛型
     * @return 请求结果
     */
    @SuppressWarnings("unchecked")
    public static <T> EPDMDataResponse<T> invokeDataModelCUDService(String methodName, Object... paras) {
        // A null response is returned without error. Any non-success response is logged a second
        // time and thrown as a KDBizException, with the same formatted message text as the failure
        // log line.
        EPDMDataResponse<T> response = CheckDDLServiceHelper.invokeEPDMDataBizService("DataModelCUDService", methodName, paras);
        log.error(String.format(ResManager.loadKDString("调用数据模型增删改服务：{%1$s}，参数为{%2$s}。", "CheckDBServiceHelper_3", "epm-epml-business", new Object[0]), response, Arrays.toString(paras)));
        if (response != null && !response.isSuccess()) {
            log.error(String.format(ResManager.loadKDString("调用数据模型增删改服务失败：{%1$s}，参数为{%2$s}。", "CheckDBServiceHelper_2", "epm-epml-business", new Object[0]), response, Arrays.toString(paras)));
            throw new KDBizException(String.format(ResManager.loadKDString("调用数据模型增删改服务失败：{%1$s}，参数为{%2$s}。", "CheckDBServiceHelper_2", "epm-epml-business", new Object[0]), response, Arrays.toString(paras)));
        }
        return response;
    }

    /**
     * Loads the scene route on every call and returns only its db route. queryDBLink does the same
     * but returns the link.
     */
    public static String queryDBRoute(long sceneId) {
        return CheckSceneServiceHelper.loadSceneRoute(sceneId).getDbRoute();
    }

    public static String queryDBLink(long sceneId) {
        return CheckSceneServiceHelper.loadSceneRoute(sceneId).getLink();
    }

    /**
     * 若为AbstractRow则返回其持久化后的行，否则原样返回
     */
    public static Row persistRow(Row row) {
        return row instanceof AbstractRow ? (Row) ((AbstractRow) row).persist() : row;
    }

    public static boolean isOrmDBType() {
        // Reads the CHECK_DB_ORM boolean from parameter settings on every call; nothing is cached
        // here.
        return ParamSettingServiceHelper.getBoolean(0L, "CHECK_DB_ORM");
    }

    /**
     * Builds dynamic objects of entityName from the remaining DataSet rows, filling only the
     * select fields that are properties of the entity. Unknown field names are dropped, and if
     * none remain, no row is read and the result is empty. The DataSet is closed in every case,
     * including when reading throws. A basedata property gets a new object of its base entity
     * holding just the row value as primary key, and loadRefence then fills in the referenced
     * data. Row values are read by property name, so the DataSet columns must carry property
     * names, not aliases.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName, Set<String> selectFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        try {
            Set<IDataEntityProperty> selectProperties = selectFields
                    .stream()
                    .map(type::getProperty)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(selectProperties)) {
                ds.forEachRemaining(row -> {
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
                    for (IDataEntityProperty property : selectProperties) {
                        if (property instanceof BasedataProp) {
                            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                            DynamicObject referenceData = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            referenceData.set(referenceData.getDynamicObjectType().getPrimaryKey().getName(), row.get(property.getName()));
                            dyn.set(property.getName(), referenceData);
                        } else {
                            dyn.set(property.getName(), row.get(property.getName()));
                        }
                    }
                    ret.add(dyn);
                });
            }
        } finally {
            ds.close();
        }
        BusinessDataServiceHelper.loadRefence(ret.toArray(), type);
        return ret;
    }

}
