package kd.epm.epdm.business.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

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
        if (dm == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s不存在。", "TraceDataHelper_1",
                    "epm-epml-business"), dataModelNumber));
        }
        String number = dm.getString("number");
        int index = number.indexOf('@');
        String table = index >= 0 ? number.substring(0, index) : number;
        String route = index >= 0 ? number.substring(index + 1) : EPDMConstant.getDBRoute().getRouteKey();
        Map<String, Object> filters = new LinkedHashMap<>(16);
        if (fieldValues != null) {
            fieldValues.forEach((field, values) -> filters.put(field, new ArrayList<>(values)));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DATA_QUERY_FORM);
        parameter.setCaption(String.format(ResManager.loadKDString("数据联查-%s", "TraceDataHelper_2", "epm-epml-business"),
                dm.getString("name")));
        parameter.setCustomParam("table", table);
        parameter.setCustomParam("dbRoute", route);
        parameter.setCustomParam("datamodelId", dm.getLong("id"));
        parameter.setCustomParam("link", linkNumber);
        parameter.setCustomParam("filters", filters);
        return parameter;
    }

    private TraceDataHelper() {
    }
}
