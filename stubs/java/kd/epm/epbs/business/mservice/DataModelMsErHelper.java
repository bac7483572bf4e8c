// Stand-in for the base-services data-model (ER) service: records data models (epdm_dm resource and epdm_datamodel
// main model with epdm_dm_preset field rows, one id) and creates or reads back their tables.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.helper.BizDataSqlHelper;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.enums.DBTypeEnum;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.util.D;

public class DataModelMsErHelper {
    private static final String RES = "epdm_dm";
    private static final String[] PRESET_KEYS = {"field", "srcfield", "content", "datatype", "datalen", "required", "isprimary",
            "isunique", "label", "type", "remark"};
    private String appNum;
    private String formId;

    public void init(String appNum, String formId) {
        this.appNum = appNum;
        this.formId = formId;
    }

    /** Creates the table of the main model with params "number" on the link "link" from its field rows. */
    public EPDMDataResponse<Map<String, Object>> create(Map<String, Object> params) {
        return call(() -> {
            DynamicObject main = BusinessDataServiceHelper.loadSingle(EpdmDatamodelEnum.getFormId(),
                    new QFilter("number", "=", params.get("number")).toArray());
            if (main == null) {
                throw new KDBizException("Data model " + params.get("number") + " not found.");
            }
            long id = main.getLong("id");
            String[] t = BizDataSqlHelper.dataModelTable(id);
            AbsDataSource ds = dataSource(D.s(params.get("link")), t[1]);
            List<Map<String, Object>> cols = new ArrayList<>();
            for (DynamicObject p : QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "field,datatype,datalen,required,isprimary",
                    new QFilter("mainmodel", "=", id).toArray(), "dseq")) {
                if (!p.getString("field").contains(".")) {
                    Map<String, Object> col = new HashMap<>();
                    for (String k : new String[]{"field", "datatype", "datalen", "required", "isprimary"}) {
                        col.put(k, p.get(k));
                    }
                    cols.add(col);
                }
            }
            DDLWrapper.factory(ds).createTable(ds, t[0], cols);
            main.set("tableexists", true);
            SaveServiceHelper.save(new DynamicObject[]{main});
            return result(id);
        });
    }

    public Map<String, Object> getIscReverseParam(Long mainId, String link) {
        Map<String, Object> params = new HashMap<>();
        params.put("model", mainId);
        params.put("link", link);
        return params;
    }

    /** Records the table of main model "model" as it is in the database into its resource (number "table@route"). */
    public EPDMDataResponse<Map<String, Object>> iscReverse(Map<String, Object> params) {
        return call(() -> {
            long id = D.l(params.get("model"));
            DynamicObject main = BusinessDataServiceHelper.loadSingle(id, EpdmDatamodelEnum.getFormId());
            String[] t = BizDataSqlHelper.dataModelTable(id);
            AbsDataSource ds = dataSource(D.s(params.get("link")), t[1]);
            Map<String, DynamicObject> presets = new HashMap<>();
            QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(), "field,content,datatype,datalen,required,isprimary",
                    new QFilter("mainmodel", "=", id).toArray()).forEach(p -> presets.put(p.getString("field").toLowerCase(), p));
            List<Map<String, Object>> fields = new ArrayList<>();
            for (String column : DDLWrapper.factory(ds).getColumnNames(ds, t[0])) {
                DynamicObject p = presets.get(column);
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("field", column);
                f.put("label", p == null ? column : p.getString("content"));
                f.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(p == null ? "varchar" : p.getString("datatype")));
                f.put("data_len", p == null ? null : p.get("datalen"));
                f.put("is_primary_key", p != null && p.getBoolean("isprimary"));
                f.put("is_required", p != null && p.getBoolean("required"));
                fields.add(f);
            }
            saveResource(id, t[0] + "@" + t[1], main.getString("name"), D.l(main.get("catalog_id")),
                    ResourceTypeEnum.DataTable.getNumber(), main.getString("remark"), fields);
            return result(id);
        });
    }

    /** Saves the resource of a model (number, name, type, catalog, remark, details); the one of that number and type is kept. */
    public EPDMDataResponse<Map<String, Object>> save(Map<String, Object> info) {
        return call(() -> {
            DynamicObject old = QueryServiceHelper.queryOne(RES, "id", new QFilter("number", "=", info.get("number"))
                    .and("type", "=", info.get("type")).toArray());
            long id = old == null ? ID.genLongId() : old.getLong("id");
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> d : details(info)) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("field", d.get("field"));
                f.put("label", d.get("content"));
                f.put("data_type", DataModelFieldDataTypeEnum.epdmToIscxType(D.s(d.get("datatype"))));
                f.put("data_len", d.get("datalen"));
                f.put("is_primary_key", D.x(d.get("isprimary")));
                f.put("is_required", D.x(d.get("required")));
                fields.add(f);
            }
            saveResource(id, D.s(info.get("number")), D.s(info.get("name")), D.l(info.get("catalog")), D.s(info.get("type")),
                    D.s(info.get("remark")), fields);
            return result(id);
        });
    }

    /** Saves the main model "model" (same id as its resource) with its field rows from "details". */
    public EPDMDataResponse<Map<String, Object>> modifyInfo(Map<String, Object> info) {
        return call(() -> {
            long id = D.l(info.get("model"));
            String form = EpdmDatamodelEnum.getFormId();
            DynamicObject main = QueryServiceHelper.exists(form, id) ? BusinessDataServiceHelper.loadSingle(id, form)
                    : BusinessDataServiceHelper.newDynamicObject(form);
            main.set("id", id);
            for (String k : new String[]{"number", "name", "table", "type", "remark", "appid", "bizext"}) {
                main.set(k, D.s(info.get(k)));
            }
            main.set("catalog", D.l(info.get("catalog")));
            main.set("dsmulti", D.l(info.get("dsmulti")));
            SaveServiceHelper.save(new DynamicObject[]{main});
            DeleteServiceHelper.delete(EpdmDmPresetEnum.getFormId(), new QFilter("mainmodel", "=", id).toArray());
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> d : details(info)) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(EpdmDmPresetEnum.getFormId());
                row.set("mainmodel", id);
                row.set("datamodel", id);
                row.set("dseq", rows.size() + 1);
                for (String k : PRESET_KEYS) {
                    Object v = d.get(k);
                    row.set(k, "datalen".equals(k) ? D.i(v) : k.startsWith("is") || "required".equals(k) ? D.x(v) : D.s(v));
                }
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            return result(id);
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> details(Map<String, Object> info) {
        Object d = info.get("details");
        return d == null ? new ArrayList<>() : (List<Map<String, Object>>) d;
    }

    private static void saveResource(long id, String number, String name, long catalog, String type, String remark,
                                     List<Map<String, Object>> fields) {
        if (!QueryServiceHelper.exists("epdm_dm_type", type)) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("epdm_dm_type");
            t.set("id", type);
            t.set("number", type);
            t.set("name", type);
            SaveServiceHelper.save(new DynamicObject[]{t});
        }
        DynamicObject res = QueryServiceHelper.exists(RES, id) ? BusinessDataServiceHelper.loadSingle(id, RES)
                : BusinessDataServiceHelper.newDynamicObject(RES);
        res.set("id", id);
        res.set("number", number);
        res.set("name", name);
        res.set("remark", remark);
        res.set("catalog", catalog);
        res.set("type", type);
        res.set("source_app", "epm");
        res.set("modifytime", new Date());
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("fields", fields);
        details.put("digest_format", "#{name}(#{number})");
        res.set("details_tag", JSON.toJSONString(details));
        SaveServiceHelper.save(new DynamicObject[]{res});
    }

    private static AbsDataSource dataSource(String link, String route) {
        DynamicObject l = link == null ? null : QueryServiceHelper.queryOne("isc_database_link", "id,database_type",
                new QFilter("number", "=", link).toArray());
        AbsDataSource ds = DbQueryUtils.getDataSource(l, route);
        return ds == null ? new AbsDataSource(DBTypeEnum.SELF, route) : ds;
    }

    private static Map<String, Object> result(long id) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        return data;
    }

    private static EPDMDataResponse<Map<String, Object>> call(Supplier<Map<String, Object>> work) {
        try {
            return new EPDMDataResponse<>(200, "", work.get());
        } catch (RuntimeException e) {
            return new EPDMDataResponse<>(500, e.getMessage());
        }
    }
}
