// Stand-in for the integration server's resource builder (isc/iscx/IscResourceBuildService): keeps the triggers and
// models it is sent, and writes them to its tables (iscx_data_flow_trigger, iscx_resource).
package kd.isc.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;

public class IscResourceBuildService {
    /** Deployed triggers by number: the request they were built from. */
    static final Map<String, Map<String, Object>> TRIGGERS = new ConcurrentHashMap<>();
    /** Models built, by id: what was sent (type added). */
    static final Map<Long, Map<String, Object>> MODELS = new ConcurrentHashMap<>();

    /** The request a trigger was deployed with (null when none): what the server holds, for the host to read. */
    public static Map<String, Object> deployed(String number) {
        return TRIGGERS.get(number);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> buildIscxDataTrigger(Map<String, Object> req) {
        String number = (String) req.get("number");
        if (number == null || !(req.get("data_flow") instanceof Map) || ((Map<String, Object>) req.get("data_flow")).get("nodes") == null) {
            throw new KDBizException("Trigger without number or data flow nodes.");
        }
        TRIGGERS.put(number, req);
        DynamicObject trigger = row("iscx_data_flow_trigger", number);
        trigger.set("name", req.get("name"));
        SaveServiceHelper.save(new DynamicObject[]{trigger});
        for (String key : new String[]{"success_notice", "error_notice"}) {
            Map<String, Object> notice = (Map<String, Object>) req.get(key);
            if (notice != null) {
                saveResource(notice, null);
            }
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", trigger.getPkValue());
        res.put("number", number);
        return res;
    }

    /** Table models of the named tables of the database, with their columns; existing models are updated. */
    public List<Map<String, Object>> buildTableModel(Map<String, Object> params) {
        List<Map<String, Object>> res = new ArrayList<>();
        for (Object table : (List<?>) params.get("tableNames")) {
            List<Map<String, Object>> fields = DB.query(DBRoute.basedata, "SELECT column_name, data_type FROM information_schema.columns "
                    + "WHERE lower(table_name) = lower(?) ORDER BY ordinal_position", new Object[]{table}, rs -> {
                        List<Map<String, Object>> list = new ArrayList<>();
                        while (rs.next()) {
                            Map<String, Object> f = new LinkedHashMap<>();
                            f.put("field", rs.getString(1).toLowerCase());
                            f.put("label", rs.getString(1).toLowerCase());
                            f.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(DataModelFieldDataTypeEnum.iscxToEpdmType(rs.getString(2))));
                            list.add(f);
                        }
                        return list;
                    });
            if (fields.isEmpty()) {
                throw new KDBizException("Table not found: " + table);
            }
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("number", table);
            model.put("name", table);
            model.put("catalog", params.get("catalog"));
            model.put("source_app", params.get("source_app"));
            model.put("fields", fields);
            long id = saveResource(model, ResourceTypeEnum.DataTable);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", id);
            r.put("number", table);
            res.add(r);
        }
        return res;
    }

    public Long saveEntityModel(Map<String, Object> params) {
        return saveResource(params, ResourceTypeEnum.DataEntity);
    }

    public Long saveStructModel(Map<String, Object> params) {
        return saveResource(params, ResourceTypeEnum.DataStruct);
    }

    /**
     * Saves a resource under the id sent (else the id of the resource with its number, else a new id). A model (type
     * given) is also written to epdm_dm, which reads the server's models in the real system.
     */
    private static long saveResource(Map<String, Object> params, ResourceTypeEnum type) {
        String number = (String) params.get("number");
        if (number == null) {
            throw new KDBizException("Resource without number.");
        }
        Object sent = params.get("id");
        long id = sent instanceof Number && ((Number) sent).longValue() != 0 ? ((Number) sent).longValue() : (Long) row("iscx_resource", number).getPkValue();
        Map<String, Object> details = new LinkedHashMap<>(params);
        details.putIfAbsent("fields", Collections.emptyList());
        String tag = JSON.toJSONString(details);
        DynamicObject res = byId("iscx_resource", id);
        res.set("number", number);
        res.set("name", params.get("name"));
        res.set("type", type == null ? "Notice" : type.getName());
        res.set("source_app", params.get("source_app"));
        res.set("details_tag", tag);
        res.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{res});
        if (type != null) {
            if (!QueryServiceHelper.exists("epdm_dm_type", type.getNumber())) {
                DynamicObject t = byId("epdm_dm_type", type.getNumber());
                t.set("number", type.getNumber());
                t.set("name", type.getName());
                SaveServiceHelper.save(new DynamicObject[]{t});
            }
            DynamicObject dm = byId("epdm_dm", id);
            dm.set("number", number);
            dm.set("name", params.get("name"));
            dm.set("remark", params.get("remark"));
            dm.set("catalog", params.get("catalog") instanceof Number ? ((Number) params.get("catalog")).longValue() : 0L);
            dm.set("type", type.getNumber());
            dm.set("details_tag", tag);
            dm.set("source_app", params.get("source_app"));
            SaveServiceHelper.save(new DynamicObject[]{dm});
        }
        details.put("id", id);
        MODELS.put(id, details);
        return id;
    }

    private static DynamicObject byId(String entity, Object id) {
        if (QueryServiceHelper.exists(entity, id)) {
            return BusinessDataServiceHelper.loadSingle(id, entity);
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", id);
        return row;
    }

    /** The row of the entity with that number, or a new one with a new id. */
    private static DynamicObject row(String entity, String number) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (found != null) {
            return BusinessDataServiceHelper.loadSingle(found.get("id"), entity);
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("id", ID.genLongId());
        row.set("number", number);
        return row;
    }
}
