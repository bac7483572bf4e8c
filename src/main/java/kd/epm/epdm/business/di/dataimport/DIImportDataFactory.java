/*
 * Rejects unknown product numbers and otherwise returns an import step that loads nothing and only
 * checks that the scheme's import table exists on the database route stored on the scheme. The
 * check runs each time importData is called, not when the service is created.
 */
package kd.epm.epdm.business.di.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.exception.InValidateParamIntegrateException;

/**
 * 集成前从源导入数据
 */
public class DIImportDataFactory {

    private DIImportDataFactory() {
    }

    public interface IDIImportDataService {
        void importData(String app, Long schemeId, Long executeId, Long modelId);
    }

    /**
     * 各产品的源数据由取数流程写入方案的导入表，导入时只确认导入表存在
     */
    public static IDIImportDataService getImportDataService(String productNumber) {
        // A null number also fails here, because getEnumByNumber finds no match and returns null.
        if (IntegrateProductEnum.getEnumByNumber(productNumber) == null) {
            throw new InValidateParamIntegrateException("unknown integrate product " + productNumber);
        }
        return (app, schemeId, executeId, modelId) -> {
            // The scheme is reloaded on every importData call, reading only the table name and
            // route.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "epdm_discheme", "extendstable,database");
            String table = scheme.getString("extendstable");
            // A null or empty table name fails before DB.exitsTable is reached, so the database is
            // not asked about it.
            if (table == null || table.isEmpty() || !DB.exitsTable(new DBRoute(scheme.getString("database")), table)) {
                throw new InValidateParamIntegrateException("import table " + table + " of scheme " + schemeId + " does not exist");
            }
        };
    }
}
