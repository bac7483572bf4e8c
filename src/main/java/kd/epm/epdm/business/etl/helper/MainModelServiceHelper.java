/*
 * Finds a database link record by its number.
 */
package kd.epm.epdm.business.etl.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据模型的数据库链接
 */
public class MainModelServiceHelper {

    private MainModelServiceHelper() {
    }

    /**
     * 按编码取数据库链接（isc_database_link），不存在返回null
     */
    public static DynamicObject getLink(String linkNumber) {
        // Filters isc_database_link on its number field and passes linkNumber into the filter as
        // given.
        return BusinessDataServiceHelper.loadSingle("isc_database_link",
                new QFilter[]{new QFilter("number", "=", linkNumber)});
    }
}
