// Stand-in for the platform's query service: flat rows of selected paths (a reference gives its id, an entry
// path one row per entry row).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !ORM.load(entity, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.toDataSet(ORM.query(entity, fields, filters, orderBy, -1));
    }
}
