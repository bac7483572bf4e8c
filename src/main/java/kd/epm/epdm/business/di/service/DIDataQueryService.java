/*
 * Builds table requests for integration data and runs them through DIIntegrationUtil. buildDataSql
 * reads the conversion table for step2, limited to one execution id, and the import table for any
 * other step with no filter. Selected columns default to every column of the chosen table.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 集成数据查询：step2 为转换表中本次执行的数据，其余为导入表
 */
public class DIDataQueryService implements IDIDataQueryService {
    private static final String STEP2 = "step2";

    @Override
    public List<String> getColumnNames(DBRoute route, String step, Long executeId, String compTable, Object param) {
        // Column names come from the physical field info of compTable on the route; the other
        // arguments do not change the result.
        return DIIntegrationUtil.getFieldInfo(route, compTable).stream().map(FieldInfo::getFieldName).collect(Collectors.toList());
    }

    /** fields 为空时取全部字段 */
    @Override
    public BizTableRequest buildDataSql(DBRoute route, String step, String extendsTable, String compTable, Long executeId,
                                        Set<String> fields, Object param) {
        // Any step other than exactly "step2", including null, reads the import table.
        boolean step2 = STEP2.equals(step);
        String table = step2 ? compTable : extendsTable;
        BizTableRequest request = new BizTableRequest(table, route.getRouteKey(), null);
        // Requested fields are copied into a new list, and an empty set is treated like null; each
        // column is selected under its own name as its alias.
        List<String> selects = fields == null || fields.isEmpty()
                ? getColumnNames(route, step, executeId, table, param) : new ArrayList<>(fields);
        selects.forEach(f -> request.addSelectField(new BizDataModelRequest.SelectField(f, f)));
        if (step2) {
            List<QFilter> filters = new ArrayList<>(1);
            // Only the conversion table is scoped by execution; executeId 42 adds the condition
            // fexecuteid = 42.
            filters.add(new QFilter("fexecuteid", "=", executeId));
            request.setFilters(filters);
        }
        return request;
    }

    @Override
    public DataSet queryData(BizTableRequest request) {
        return DIIntegrationUtil.getDataSetByRequest(request, "queryData");
    }
}
