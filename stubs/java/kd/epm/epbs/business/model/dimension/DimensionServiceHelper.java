// Stand-in for the base-services dimension service: looks a model's dimension up in the store.
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DimensionServiceHelper {

    /** Id of the dimension with this number in the model, null when there is none. */
    public static Long getDimensionId(Long modelId, String number) {
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id",
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", number)).toArray());
        return dim == null ? null : dim.getLong("id");
    }
}
