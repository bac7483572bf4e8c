// Stand-in for the base-services save service of business data: inserts the rows into the business model's table.
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;

public class BizModelSaveServiceHelper {

    /** Rows without the table's fid get a new id; fields the table lacks are left out (no dynamic data is kept). */
    public static BizDataModelCUDResponse save(BizDataModelCUDRequest request) {
        try {
            String[] t = BizDataSqlHelper.bizModelTable(request.getModelId(), request.getBizModelId());
            List<String> columns = BizDataSqlHelper.columns(t);
            for (Row row : request.getRows()) {
                if (row == null) {
                    continue;
                }
                RowMeta meta = request.getRowMeta(row);
                List<String> cols = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    String col = meta.getFieldName(i).toLowerCase(Locale.ENGLISH);
                    if (columns.contains(col)) {
                        cols.add(col);
                        values.add(row.get(i));
                    }
                }
                if (columns.contains("fid") && !cols.contains("fid")) {
                    cols.add("fid");
                    values.add(ID.genLongId());
                }
                DB.execute(DBRoute.of(t[1]), "INSERT INTO " + t[0] + " (" + String.join(",", cols) + ") VALUES ("
                        + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
            }
            return new BizDataModelCUDResponse(200, "");
        } catch (RuntimeException e) {
            return new BizDataModelCUDResponse(500, e.getMessage());
        }
    }
}
