/*
 * Builds a map describing an entity's metadata: table name, titles, field schemas, operations and
 * events. A name with a dot selects a sub-entity inside a main entity. Operations come from the
 * entity's operate list, filtered through the actionTypes table, with virtual insert and update
 * entries added after save. Events are derived from that list minus those virtual entries. Any
 * failure while loading is caught and returned as an error map instead of thrown.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.constant.TableAction;
import kd.epm.epdm.business.datamodel.util.setter.Setter;

public class EntityUtil {

    /**
     * 操作类型：update
     */
    private static final String ACTION_TYPE_UPDATE = "update";

    /**属性相关配置*/
    private static final String PROP_TYPE = "type";
    private static final String PROP_NAME = "name";
    private static final String PROP_LABEL = "label";

    /**
     * 1-based position of an operation in the returned list, counting virtual entries.
     */
    private static final String PROP_INDEX = "index";

    /**操作相关配置*/
    private static final String OP_NAME = "operation_number";
    /**
     * Operation maps use these keys; getEventsByActions renames them to the event keys below.
     */
    private static final String OP_LABEL = "operation_label";

    /**事件相关配置*/
    private static final String EV_LABEL = "event_label";
    private static final String EV_NAME = "event_number";

    /**
     * 加载实体的元数据
     *
     * @param entityNumber 实体number
     */
    public static Map<String, Object> get(String entityNumber) {
        // Every Throwable, including errors from metadata loading, ends in handlerError, so
        // callers get a map either way and must check for the error_stack key.
        try {
            // 基本信息
            EntityType entityType = loadEntity(entityNumber);
            Map<String, Object> entityMap = new HashMap<>();
            // 填入实体基本信息
            setBasics(entityNumber, entityType, entityMap);
            entityMap.put("fields", getProperties(entityType));
            // The operations list is built before the events because events are derived from it.
            List<Map<String, Object>> actionList = getOperations(entityType);
            entityMap.put("operations", actionList);
            entityMap.put("events", getEventsByActions(actionList));
            return entityMap;
        } catch (Throwable e) {
            return handlerError(entityNumber, e);
        }
    }

    /**
     * 操作的一份拷贝，只是去掉了新增的和修改的
     */
    private static List<Map<String, Object>> getEventsByActions(List<Map<String, Object>> actionList) {
        // Each kept action is copied into a new map, so renaming keys never touches the operations
        // list. Index and type carry over, so event indexes can skip numbers: save 1 and delete 4,
        // with insert 2 and update 3 dropped.
        List<Map<String, Object>> events = new ArrayList<>(actionList.size());
        for (Map<String, Object> action : actionList) {
            String opNumber = D.s(action.get(OP_NAME));
            if (TableAction._INSERT.name().equals(opNumber) || TableAction._UPDATE.name().equals(opNumber)) {
                continue;
            }
            Map<String, Object> event = new HashMap<>(action);
            // Moving each value with remove leaves the event map holding event_label and
            // event_number but no operation_label or operation_number.
            event.put(EV_LABEL, event.remove(OP_LABEL));
            event.put(EV_NAME, event.remove(OP_NAME));
            events.add(event);
        }
        return events;
    }

    /**
     * 获取实体，支持取子实体
     *
     * @param name 实体number，可以是子实体， 例如：calo_billapply.calo_entryentity 其中calo_billapply为主实体，
     *             calo_entryentity 为子实体
     */
    static EntityType loadEntity(String name) {
        int i = name.indexOf('.');
        if (i < 0) {
            return EntityMetadataCache.getDataEntityType(name);
        }
        MainEntityType entity = EntityMetadataCache.getDataEntityType(name.substring(0, i));
        // Only the first dot splits, so in "a.b.c" the sub-entity name looked up is "b.c".
        String subname = name.substring(i + 1);
        return (EntityType) entity.getAllEntities().get(subname);
    }

    /**
     * 填入实体基本信息
     */
    private static void setBasics(String name, EntityType entityType, Map<String, Object> entityMap) {
        // The table name is the entity alias, with "@" and the route key appended when D.s gives
        // non-null, then uppercased with the root locale. For example, alias "t_bill" and key "fi"
        // give "T_BILL@FI".
        String tableName = entityType.getAlias();
        String dbRouteKey = D.s(entityType.getDBRouteKey());
        if (dbRouteKey != null) {
            tableName = tableName + "@" + dbRouteKey;
        }
        tableName = tableName.toUpperCase(Locale.ROOT);
        entityMap.put("table_name", tableName);
        // full_name and name both hold the requested number, including any dotted sub-entity part.
        entityMap.put("full_name", name);
        entityMap.put("name", name);
        entityMap.put("type", "ENTITY");
        // 国际化
        entityMap.put("title", getTitle(entityType));
    }

    /**
     * 获取标题，子实体带上主实体名称
     */
    static String getTitle(EntityType entityType) {
        IDataEntityType parent = entityType;
        // Walks up to the topmost parent so a sub-entity's title is prefixed with the root
        // entity's name, as in "Bill.Entry"; a top-level entity uses its own display name alone.
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        String title;
        if (parent == entityType) {
            title = String.valueOf(entityType.getDisplayName());
        } else {
            title = parent.getDisplayName() + "." + entityType.getDisplayName();
        }
        return title;
    }

    /**
     * 错误处理，返回错误信息
     */
    private static Map<String, Object> handlerError(String name, Throwable e) {
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("full_name", name);
        entityMap.put("name", name);
        entityMap.put("type", "ENTITY");
        // The Throwable itself is stored, not a message, and this map has no fields, operations or
        // events keys.
        entityMap.put("error_stack", e);
        return entityMap;

    }

    /**
     * 获取实体的属性
     */
    private static List<Map<String, Object>> getProperties(IDataEntityType entityType) {
        DataEntityPropertyCollection entityPropertyCollection = entityType.getProperties();
        List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
        for ( IDataEntityProperty prop :  entityPropertyCollection) {
            // Each property's schema comes from the setter chosen for it; empty schemas are
            // dropped, so the list can be shorter than the property collection.
            Setter setter = PropSetterFactory.createSetter(prop);
            Map<String, Object> map = setter.getSchema();
            if (!map.isEmpty()) {
                properties.add(map);
            }
        }
        return properties;
    }

    /**
     * 获取实体的操作信息
     */
    static List<Map<String, Object>> getOperations(EntityType entityType) {
        // Only main entities expose operations; sub-entities get an immutable empty list.
        if (!(entityType instanceof MainEntityType)) {
            return Collections.emptyList();
        }
        // Labels are picked for the request's language; see getLocaleValue for the fallback.
        String locale = D.s(RequestContext.get().getLang());
        List<Map<String, Object>> actionList = new ArrayList<>();
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
        for (Map<String, Object> op : ops) {
            // Operation types absent from actionTypes are skipped, so they get no entry and no
            // index.
            String type = actionTypes.get(D.s(op.get("type")));
            if (type == null) {
                continue;
            }
            Map<String, Object> tempMap = new HashMap<>();
            // The index counts entries already added, virtual ones included, so it stays 1-based
            // and gapless here.
            tempMap.put(PROP_INDEX, actionList.size() + 1);
            tempMap.put(OP_NAME, String.valueOf(op.get("key")));
            tempMap.put(PROP_TYPE, type);
            Map<?, ?> name = (Map<?, ?>) op.get("name");
            tempMap.put(OP_LABEL, getLocaleValue(name, locale));
            actionList.add(tempMap);
            // The virtual insert and update entries follow the save entry; if save is seen first,
            // it gets index 1, insert 2 and update 3. The save label is then rewritten through the
            // resource format, which works because tempMap is already the object held in the list.
            if (String.valueOf(op.get("key")).equals("save")) {
                addVirtualActions(actionList);
                // 保存操作之后附加虚拟的新增、修改操作
                tempMap.put(
                        OP_LABEL, String.format(ResManager.loadKDString("%s(新增+修改)", "EntityUtil_0",
                        "epm-epml-business", new Object[0]), getLocaleValue(name, locale)));
            }
        }

        return actionList;
    }

    /**
     * 获取国际化信息，根据不同的locale返回不同的字符
     */
    private static String getLocaleValue(Map<?, ?> name, String locale) {
        // Tries the request locale's entry and falls back to the "zh_CN" entry when D.s of it is
        // null.
        String value = D.s(name.get(locale));
        if (value != null) {
            return value;
        }
        return D.s(name.get("zh_CN"));
    }

    /**
     * 增加新增和修改操作
     */
    private static void addVirtualActions(List<Map<String, Object>> actionList) {
        // 增加新增操作
        Map<String, Object> insertAction = new HashMap<>();
        // Indexes continue from the list size, so the two entries follow the save entry directly.
        insertAction.put(PROP_INDEX, actionList.size() + 1);
        // Name and type both use the enum constant names, which getEventsByActions matches to
        // exclude these entries.
        insertAction.put(OP_NAME, TableAction._INSERT.name());
        insertAction.put(PROP_TYPE, TableAction._INSERT.name());
        insertAction.put(OP_LABEL, ResManager.loadKDString("新增", "EntityUtil_1",
                "epm-epml-business", new Object[0]));
        actionList.add(insertAction);
        // 增加修改操作
        Map<String, Object> updateAction = new HashMap<>();
        updateAction.put(PROP_INDEX, actionList.size() + 1);
        updateAction.put(OP_NAME, TableAction._UPDATE.name());
        updateAction.put(PROP_TYPE, TableAction._UPDATE.name());
        updateAction.put(OP_LABEL, ResManager.loadKDString("修改", "EntityUtil_2",
                "epm-epml-business", new Object[0]));
        actionList.add(updateAction);
    }

    /**
     * Maps an operation type id to the action type reported in the operation map: save, delete,
     * insert or update. The static block below fills it once.
     */
    private static final Map<String, String> actionTypes = new HashMap<>();

    private static Log logger = LogFactory.getLog(EntityUtil.class);

    static {
        // Fixed mappings come first; the loop below skips ids already present, so these always win
        // over the generic update default.
        actionTypes.put("save", "save");
        actionTypes.put("submit", ACTION_TYPE_UPDATE);
        actionTypes.put("unsubmit", ACTION_TYPE_UPDATE);
        actionTypes.put("audit", ACTION_TYPE_UPDATE);
        actionTypes.put("unaudit", ACTION_TYPE_UPDATE);
        actionTypes.put("delete", "delete");
        actionTypes.put("enable", ACTION_TYPE_UPDATE);
        actionTypes.put("disable", ACTION_TYPE_UPDATE);
        actionTypes.put("invalid", ACTION_TYPE_UPDATE);
        actionTypes.put("valid", ACTION_TYPE_UPDATE);
        actionTypes.put("donothing", ACTION_TYPE_UPDATE);
        actionTypes.put("scmcgenlotnum", ACTION_TYPE_UPDATE);
        actionTypes.put("scmcgensnnum", ACTION_TYPE_UPDATE);
        actionTypes.put("runscript", ACTION_TYPE_UPDATE);
        actionTypes.put("assign", ACTION_TYPE_UPDATE);
        actionTypes.put("unassign", ACTION_TYPE_UPDATE);
        actionTypes.put("statusconvert", ACTION_TYPE_UPDATE);
        actionTypes.put("parametersave", ACTION_TYPE_UPDATE);
        actionTypes.put("reset", ACTION_TYPE_UPDATE);
        actionTypes.put("cooperation", ACTION_TYPE_UPDATE);
        actionTypes.put("tracevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("generatevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("deletevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("closeinit", ACTION_TYPE_UPDATE);
        actionTypes.put("anticloseinit", ACTION_TYPE_UPDATE);
        actionTypes.put("closeperiod", ACTION_TYPE_UPDATE);
        actionTypes.put("anticloseperiod", ACTION_TYPE_UPDATE);
        actionTypes.put("fi_archive", ACTION_TYPE_UPDATE);
        actionTypes.put("refi_archive", ACTION_TYPE_UPDATE);
        actionTypes.put("assigntask", ACTION_TYPE_UPDATE);
        actionTypes.put("generatefincard", ACTION_TYPE_UPDATE);
        actionTypes.put("deletefincard", ACTION_TYPE_UPDATE);
        actionTypes.put("reciprocal_writeoff", ACTION_TYPE_UPDATE);
        actionTypes.put("checkstatus", ACTION_TYPE_UPDATE);
        actionTypes.put("dataupgrade", ACTION_TYPE_UPDATE);
        actionTypes.put("datacollect", ACTION_TYPE_UPDATE);

        actionTypes.put(TableAction._INSERT.name(), "insert");
        actionTypes.put(TableAction._UPDATE.name(), ACTION_TYPE_UPDATE);
        actionTypes.put("pushandsave", ACTION_TYPE_UPDATE);
        try {
            // Other platform operation types that are entity operations map to update. If loading
            // them fails, a warning is logged and only the fixed mappings remain.
            Set<String> ops = OperationTypeCache.loadAll().getOpTypes().stream().map(OperationType::getId)
                    .collect(Collectors.toSet());
            for (String op : ops) {
                if (actionTypes.containsKey(op)) {
                    continue;
                }
                if (!OperationTypeCache.isEntityOperation(op)) {
                    continue;
                }
                actionTypes.put(op, ACTION_TYPE_UPDATE);
            }
        } catch (Exception e) {
            logger.warn("获取通用操作列表失败", e);
        }
    }

}
