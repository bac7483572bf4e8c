// Stand-in for the base-services query service of business data: runs a request on its table (see BizDataSqlHelper).
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;

public class BizModelQueryServiceHelper {

    /** The page of rows (by alias) with the total of rows; only the total when countOnly. */
    public static EPDMDataResponse<List<Map<String, Object>>> query(BizDataModelRequest request) {
        try {
            String[] t = BizDataSqlHelper.target(request);
            List<Object> params = new ArrayList<>();
            String select = BizDataSqlHelper.select(request, t[0], params);
            int total = DB.query(DBRoute.of(t[1]), "SELECT COUNT(*) FROM (" + select + ") q", params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
            EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>(200, "");
            response.setPager(new EPDMDataResponse.Pager(total));
            if (!request.isCountOnly()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (DataSet ds = page(request, t, select, params)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        Map<String, Object> map = new LinkedHashMap<>();
                        for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                            map.put(ds.getRowMeta().getFieldName(i), row.get(i));
                        }
                        rows.add(map);
                    }
                }
                response.setData(rows);
            }
            return response;
        } catch (RuntimeException e) {
            return new EPDMDataResponse<>(500, e.getMessage());
        }
    }

    /** The page of rows as a data set, columns named by alias. */
    public static BizDataModelResponse queryStream(BizDataModelRequest request) {
        try {
            String[] t = BizDataSqlHelper.target(request);
            List<Object> params = new ArrayList<>();
            DataSet ds = page(request, t, BizDataSqlHelper.select(request, t[0], params), params);
            List<Object[]> rows = new ArrayList<>();
            while (ds.hasNext()) {
                Row row = ds.next();
                Object[] values = new Object[ds.getRowMeta().getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
            return new BizDataModelResponse(true, "", new BizResultDataSet(ds.getRowMeta(), rows));
        } catch (RuntimeException e) {
            return new BizDataModelResponse(false, e.getMessage(), null);
        }
    }

    private static DataSet page(BizDataModelRequest request, String[] t, String select, List<Object> params) {
        BizDataModelRequest.Pager pager = request.getPager();
        int size = request.getTop() > 0 ? Math.min(request.getTop(), pager.getPageSize()) : pager.getPageSize();
        long offset = (long) Math.max(pager.getCurrPage() - 1, 0) * pager.getPageSize();
        List<Object> all = new ArrayList<>(params);
        all.add(size);
        all.add(offset);
        return DB.queryDataSet("BizModelQueryServiceHelper", DBRoute.of(t[1]), select + " LIMIT ? OFFSET ?", all.toArray());
    }
}
