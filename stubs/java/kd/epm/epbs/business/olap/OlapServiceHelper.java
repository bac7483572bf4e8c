// Stand-in for the base-services cube service. Cubes are defined in epbs_cube {model, number, measures "m1,m2"};
// their cells are kept in epbs_olapcell (see RdServiceFactory).
package kd.epm.epbs.business.olap;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

public class OlapServiceHelper {

    public static Set<String> getCubeMeasures(Long modelId, String cube) {
        Set<String> measures = new LinkedHashSet<>();
        DynamicObject def = QueryServiceHelper.queryOne("epbs_cube", "measures",
                new QFilter("model", "=", modelId).and("number", "=", cube).toArray());
        if (def != null && StringUtils.isNotEmpty(def.getString("measures"))) {
            Arrays.stream(def.getString("measures").split(",")).map(String::trim).forEach(measures::add);
        }
        return measures;
    }
}
