/*
 * Reads the source rows for an integration run directly from the scheme's import table, on the
 * database route stored on the scheme. With a batch number only that batch's rows come back;
 * without one the whole table is read.
 */
package kd.epm.epdm.business.di.provider;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IDataSet;
import kd.epm.epdm.business.di.ctx.IRow;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * 从方案的导入表（extendstable，库路由 database）读取本批次（fbatchno）的源数据
 */
public class DIDataProvider implements IDIDataProvider<IDataSet<IRow>> {
    private final DIIIntegrateContext ctx;

    public DIDataProvider(DIIIntegrateContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSet loadDataSet() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(ctx.getSchema().p1, "epdm_discheme", "extendstable,database");
        String sql = "select * from " + scheme.getString("extendstable");
        DBRoute route = new DBRoute(scheme.getString("database"));
        // A null or empty batch number both select the unfiltered query.
        if (StringUtils.isEmpty(ctx.getBatNo())) {
            return DB.queryDataSet("DIDataProvider", route, sql);
        }
        // The batch number is a bound parameter, while the table name is concatenated into the SQL
        // because identifiers cannot be bound.
        return DB.queryDataSet("DIDataProvider", route, sql + " where fbatchno = ?", new Object[]{ctx.getBatNo()});
    }
}
