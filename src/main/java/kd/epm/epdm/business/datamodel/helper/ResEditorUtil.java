/*
 * Registers data models as table resources of the integration resource entity. For each data model
 * number it finds, it creates or updates a resource with the same id and copies the number and
 * name. It then merges the data model's own details JSON with the connection and catalog, and
 * saves all resources in one call.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 集成资源（iscx_resource）编辑
 */
public class ResEditorUtil {

    /** 集成服务中表模型的资源类型 */
    private static final String TABLE_TYPE = "DataModel.Table";

    /**
     * 将数据模型（按编码）登记为数据库连接上的表模型资源：资源id与数据模型相同，
     * 字段取数据模型的字段定义，并记下连接与目录
     */
    public static void buildResModel(DynamicObject dbLink, List<String> dataModelNumbers, long catalogId) {
        List<DynamicObject> saves = new ArrayList<>(dataModelNumbers.size());
        // Numbers with no matching data model are skipped without error.
        for (DynamicObject dm : QueryServiceHelper.query("epdm_dm", "id,number,name,details_tag",
                new QFilter("number", "in", dataModelNumbers).toArray())) {
            long id = dm.getLong("id");
            // One existence check per data model decides between updating the existing resource
            // and creating a new one.
            DynamicObject res = QueryServiceHelper.exists("iscx_resource", id)
                    ? BusinessDataServiceHelper.loadSingle(id, "iscx_resource")
                    : BusinessDataServiceHelper.newDynamicObject("iscx_resource");
            res.set("id", id);
            res.set("number", dm.getString("number"));
            res.set("name", dm.getString("name"));
            res.set("type", TABLE_TYPE);
            res.set("source_app", "epm");
            res.set("modifytime", new Date());
            String tag = dm.getString("details_tag");
            // Details start from the data model's tag only, so whatever the resource held before
            // is replaced, not merged.
            Map<String, Object> details = new LinkedHashMap<>(8);
            if (StringUtils.isNotEmpty(tag)) {
                // details_tag must hold a JSON object. Its keys are copied first, so database_link
                // and catalog below override any keys of the same name.
                details.putAll(JSONObject.parseObject(tag));
            }
            details.put("database_link", dbLink == null ? null : dbLink.getString("number"));
            details.put("catalog", catalogId);
            res.set("details_tag", JSON.toJSONString(details));
            saves.add(res);
        }
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    private ResEditorUtil() {
    }
}
