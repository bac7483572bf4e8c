/*
 * Wraps database access for one data source route. Queries, table checks and column listing all go
 * through the route given at construction, unless a call passes its own route. The object keeps no
 * state beyond the route.
 */
package kd.epm.epdm.common.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 绑定数据模型所在数据源的数据库服务
 */
public class EPDMDBCommonService {

    private final DBRoute route;

    public EPDMDBCommonService(DBRoute route) {
        this.route = route;
    }

    /**
     * 执行查询，未指定路由时用本服务的路由
     */
    public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        // A null dbRoute falls back to the route this service was built with.
        return DB.queryDataSet(algoKey, dbRoute != null ? dbRoute : route, sql, params);
    }

    /**
     * Checks for the table on this service's route only.
     */
    public boolean exitsTable(String table) {
        return DB.exitsTable(route, table);
    }

    /**
     * 表的列名
     */
    public List<String> getColumnNames(String table) {
        // The condition 1 = 0 returns no rows, but the result metadata still lists every column.
        // This gives column names in table order without reading data. The table name is joined
        // into the SQL text as given.
        return DB.query(route, "select * from " + table + " where 1 = 0", rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>(meta.getColumnCount());
            // JDBC metadata columns are numbered from 1, so the loop runs from 1 to getColumnCount
            // inclusive.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i));
            }
            return columns;
        });
    }

    /**
     * Goes through the ORM query service, so the stored route is not used here.
     */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, selectFields, filters);
    }
}
