// Stand-in for the base-services parameter settings, read from epbs_paramsetting {model, number, value}: a model's
// own setting, else the one of model 0; false / null when not set.
package kd.epm.epbs.business.paramsetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;

public class ParamSettingServiceHelper {

    public static boolean getBoolean(Long modelId, String number) {
        return D.x(getString(modelId, number));
    }

    public static String getString(Long modelId, String number) {
        long model = modelId == null ? 0L : modelId;
        DynamicObject row = QueryServiceHelper.queryOne("epbs_paramsetting", "value",
                new QFilter("model", "=", model).and("number", "=", number).toArray());
        return row == null ? (model == 0L ? null : getString(0L, number)) : row.getString("value");
    }
}
