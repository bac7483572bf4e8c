/*
 * Builds the page parameters that open a data model's data in the query form, filtered by given
 * field values. It finds the data model by number and gets its physical table and route. These go
 * into a FormShowParameter together with the model id, a link number and the filters.
 */
package kd.epm.epdm.business.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * 数据联查
 */
public class TraceDataHelper {

    /** 数据模型数据查询页面 */
    private static final String DATA_QUERY_FORM = "epdm_dm_data_query";

    /**
     * 构建按字段取值联查数据模型数据的页面参数：table、dbRoute、datamodelId、link 及 filters（字段 -> 取值列表）
     */
    public static FormShowParameter buildTracePageByDatamodel(String dataModelNumber, Map<String, Set<Object>> fieldValues,
                                                              String linkNumber) {
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_dm", "id,number,name",
                new QFilter("number", "=", dataModelNumber).toArray());
        // An unknown data model number throws instead of opening an empty page.
        if (dm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "TraceDataHelper_1",
                    "epm-epml-business"), dataModelNumber));
        }
        Pair<String, DBRoute> tableRoute = DataModelPresetHelper.getTableByDatamodel(dm);
        Map<String, Object> filters = new LinkedHashMap<>(16);
        if (fieldValues != null) {
            // Each value set is copied into a list. The LinkedHashMap keeps the caller's field
            // order, and null fieldValues gives an empty filters map.
            fieldValues.forEach((field, values) -> filters.put(field, new ArrayList<>(values)));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DATA_QUERY_FORM);
        parameter.setCaption(String.format(ResManager.loadKDString("数据联查-%s", "TraceDataHelper_2", "epm-epml-business"),
                dm.getString("name")));
        parameter.setCustomParam("table", tableRoute.p1);
        // Only the route key is passed, not the DBRoute object.
        parameter.setCustomParam("dbRoute", tableRoute.p2.getRouteKey());
        parameter.setCustomParam("datamodelId", dm.getLong("id"));
        parameter.setCustomParam("link", linkNumber);
        parameter.setCustomParam("filters", filters);
        return parameter;
    }

    /**
     * Private, since the class offers only static methods.
     */
    private TraceDataHelper() {
    }
}
