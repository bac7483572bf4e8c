// Stand-in for the base-services data-model helper: id maps between resources (epdm_dm) and main models
// (epdm_datamodel), which share their id; cubes and business-model entities of the applications.
package kd.epm.epbs.business.datamodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.StringUtils;

public class DataModelHelper {

    /** Resource id to main-model id, for the resources that have a main model. */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> resIds) {
        return idMap(EpdmDatamodelEnum.getFormId(), resIds);
    }

    /** Main-model id to resource id, for the main models that have a resource. */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> mainIds) {
        return idMap("epdm_dm", mainIds);
    }

    private static Map<Long, Long> idMap(String entity, Collection<Long> ids) {
        Map<Long, Long> map = new HashMap<>();
        if (ids != null && !ids.isEmpty()) {
            QueryServiceHelper.query(entity, "id", new QFilter("id", "in", ids).toArray()).forEach(r -> map.put(r.getLong("id"), r.getLong("id")));
        }
        return map;
    }

    /** The cube of an application's model: a management-report business model's cube number, else the model's number. */
    public static String getAppCube(String app, DynamicObject model, DynamicObject bizModel) {
        if (AppTypeEnum.EMR.getAppNum().equals(app) && bizModel != null && bizModel.containsProperty("cubenumber")
                && StringUtils.isNotEmpty(bizModel.getString("cubenumber"))) {
            return bizModel.getString("cubenumber");
        }
        return model == null ? null : model.getString("number");
    }

    /** Model name, business-model name and cube of a model reached through a database link (the store stands for it). */
    public static CustomApiResult<Object> getAppCubeByOpenApi(String app, String modelNumber, String bizModelNumber, DynamicObject link) {
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,number,name",
                new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            return CustomApiResult.fail("404", "Model " + modelNumber + " not found.");
        }
        String entity = getBizModelEntityId(app);
        DynamicObject bizModel = StringUtils.isEmpty(bizModelNumber) || entity == null ? null : QueryServiceHelper.queryOne(entity,
                AppTypeEnum.EMR.getAppNum().equals(app) ? "id,name,cubenumber" : "id,name",
                new QFilter("number", "=", bizModelNumber).toArray());
        Map<String, Object> data = new HashMap<>();
        data.put("modelName", model.getString("name"));
        data.put("bizModelName", bizModel == null ? null : bizModel.getString("name"));
        data.put("cube", getAppCube(app, model, bizModel));
        return CustomApiResult.success(data);
    }

    /** The entity of an application's business models (data sets); null when it has none. */
    public static String getBizModelEntityId(String app) {
        if (AppTypeEnum.EMR.getAppNum().equals(app)) {
            return "emr_bizmodel";
        }
        return AppTypeEnum.BGMD.getAppNum().equals(app) ? "eb_dataset" : null;
    }

    /** The parameter rows of ETL tasks (one row per parameter, with the task's id and number). */
    public static DynamicObjectCollection getParamsByTaskIds(List<Long> taskIds) {
        return QueryServiceHelper.query("epdm_etl_task", "id,number,params.param_number,params.param_name,params.param_type,"
                + "params.param_value,params.param_desc", new QFilter("id", "in", taskIds).toArray());
    }
}
