/*
 * Provides a two-step write protocol on a data model's physical table. createCUDid and
 * createMultCUDid check that each request's model has a table, then store the requests, keyed by
 * pkey, in the static SESSIONS map under a generated CUDid. actionMult, updateMult and delete look
 * that CUDid up and build INSERT, UPDATE or DELETE statements with bound parameters. Every public
 * method runs its work through call, so a RuntimeException becomes a 500 response carrying its
 * message. The where method turns QFilter trees into SQL fragments and fills the value list in
 * placeholder order.
 */
package kd.epm.epdm.business.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMBatchParam;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据模型增删改服务(epm/epdm/DataModelCUDService)：先按请求生成CUDid，再按CUDid在数据模型的物理表上写入、更新、删除。
 * 失败时返回非200的响应。
 */
public class DataModelCUDService {

    /** CUDid -> (pkey -> 请求) */
    private static final Map<String, Map<String, EPDMCUDRequest>> SESSIONS = new ConcurrentHashMap<>();

    public EPDMDataResponse<Map<String, Object>> createCUDid(EPDMCUDRequest request) {
        return createMultCUDid(Collections.singletonList(request));
    }

    public EPDMDataResponse<Map<String, Object>> createMultCUDid(List<EPDMCUDRequest> requests) {
        // Keyed by pkey in arrival order. A later request with the same pkey replaces the earlier
        // one but keeps its position, and this matters because only reads the first entry.
        Map<String, EPDMCUDRequest> byKey = new LinkedHashMap<>();
        requests.forEach(r -> byKey.put(r.getPkey(), r));
        return call(() -> {
            // Each table is resolved here only to fail early. A missing model, a model id that is
            // not a long, or an empty table name returns 500, and no session is stored.
            byKey.values().forEach(DataModelCUDService::table);
            String id = GlobalIdUtil.genStringId();
            // The session lives in static state shared by all instances. It stays until actionMult
            // drains it or delete removes it; updateMult leaves it in place.
            SESSIONS.put(id, byKey);
            return Collections.singletonMap("CUDid", id);
        });
    }

    /** 插入行：每项{CUDid, pkey, rows}，行以小写列名为键 */
    @SuppressWarnings("unchecked")
    public EPDMDataResponse<List<Map<String, Object>>> actionMult(List<Map<String, Object>> actions) {
        return call(() -> {
            List<Map<String, Object>> done = new ArrayList<>();
            for (Map<String, Object> action : actions) {
                // Each action may name its own CUDid. An unknown or null CUDid throws, which turns
                // the whole call into a 500.
                Map<String, EPDMCUDRequest> byKey = session(action.get("CUDid"));
                EPDMCUDRequest request = byKey.get(String.valueOf(action.get("pkey")));
                // Only C requests accept rows. A pkey consumed by an earlier action is no longer
                // in the session, so sending it twice fails.
                if (request == null || !"C".equals(request.getAction())) {
                    throw new KDBizException("No create request for pkey " + action.get("pkey"));
                }
                for (Map<String, Object> row : (List<Map<String, Object>>) action.get("rows")) {
                    // The key order is taken once per row and used for both the column list and
                    // the values. For example, {a=1, b=2} gives INSERT INTO t (a,b) VALUES (?,?)
                    // bound with [1, 2].
                    List<String> cols = new ArrayList<>(row.keySet());
                    DB.execute(DBRoute.of(request.getDbRoute()), "INSERT INTO " + table(request) + " (" + String.join(",", cols) + ") VALUES ("
                            + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", cols.stream().map(row::get).toArray());
                    done.add(row);
                }
                // Removing the pkey marks it done. Once no pkeys remain, the CUDid itself is
                // dropped, and later calls with it fail.
                byKey.remove(request.getPkey());
                if (byKey.isEmpty()) {
                    SESSIONS.remove(action.get("CUDid").toString());
                }
            }
            return done;
        });
    }

    /** 按条件更新：每项为set的列值与序列化的过滤条件 */
    public EPDMDataResponse<Map<String, Object>> updateMult(Object cudId, List<EPDMBatchParam> params) {
        return call(() -> {
            // Uses only the first request stored under the CUDid, and it must be a U request. The
            // session is kept, so the same CUDid can update again.
            EPDMCUDRequest request = only(session(cudId), "U");
            int count = 0;
            for (EPDMBatchParam param : params) {
                List<Object> values = new ArrayList<>();
                StringJoiner sets = new StringJoiner(",");
                // Set values are added before where appends the filter values, matching the
                // SET-then-WHERE placeholder order. A DynamicObject is bound by its primary key.
                param.getSets().forEach((k, v) -> {
                    sets.add(k + "=?");
                    values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                });
                String where = where(QFilter.fromSerializedString(param.getExpress()), values);
                // Example: sets {name=x} with filter id = 5 give UPDATE t SET name=? WHERE id = ?
                // bound with [x, 5]. count sums the affected rows over all params.
                count += DB.update(DBRoute.of(request.getDbRoute()), "UPDATE " + table(request) + " SET " + sets + " WHERE " + where, values.toArray());
            }
            return Collections.singletonMap("count", count);
        });
    }

    /** 按创建CUDid时的过滤条件删除，无条件删除全部 */
    public EPDMDataResponse<Map<String, Object>> delete(Map<String, Object> param) {
        return call(() -> {
            // The session is removed before anything runs, so a CUDid serves one delete only, even
            // when that delete then fails. A missing CUDid becomes the text null and fails in
            // only.
            EPDMCUDRequest request = only(SESSIONS.remove(String.valueOf(param.get("CUDid"))), "D");
            List<Object> values = new ArrayList<>();
            StringJoiner cond = new StringJoiner(" AND ");
            if (request.getFilters() != null) {
                request.getFilters().forEach(f -> cond.add(where(f.toQFilter(true), values)));
            }
            // The filters are joined with AND. With no filters there is no WHERE clause, and every
            // row of the table is deleted.
            String sql = "DELETE FROM " + table(request) + (cond.length() == 0 ? "" : " WHERE " + cond);
            return Collections.singletonMap("count", DB.update(DBRoute.of(request.getDbRoute()), sql, values.toArray()));
        });
    }

    private interface Work<T> {
        T run();
    }

    /**
     * Success gives 200 with an empty message and the result. Any RuntimeException gives 500 with
     * its message and no data.
     */
    private static <T> EPDMDataResponse<T> call(Work<T> work) {
        try {
            return new EPDMDataResponse<>(200, "", work.run());
        } catch (RuntimeException e) {
            return new EPDMDataResponse<>(500, e.getMessage());
        }
    }

    private static Map<String, EPDMCUDRequest> session(Object cudId) {
        // The lookup uses toString, so a CUDid passed as a Long or as a String finds the same
        // session.
        Map<String, EPDMCUDRequest> byKey = cudId == null ? null : SESSIONS.get(cudId.toString());
        if (byKey == null) {
            throw new KDBizException("Unknown CUDid " + cudId);
        }
        return byKey;
    }

    private static EPDMCUDRequest only(Map<String, EPDMCUDRequest> byKey, String action) {
        // Takes the first request in insertion order and ignores the rest. A null map or a
        // different action throws.
        EPDMCUDRequest request = byKey == null ? null : byKey.values().stream().findFirst().orElse(null);
        if (request == null || !action.equals(request.getAction())) {
            throw new KDBizException("No " + action + " request for this CUDid");
        }
        return request;
    }

    /** 数据模型的物理表 */
    private static String table(EPDMCUDRequest request) {
        // The request's model must parse as a long id; otherwise the NumberFormatException reaches
        // call and gives a 500.
        DynamicObject model = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), EpdmDatamodelEnum.table.s(),
                new QFilter(EpdmDatamodelEnum.id.s(), "=", Long.parseLong(request.getModel())).toArray());
        String table = model == null ? null : model.getString(EpdmDatamodelEnum.table.s());
        if (StringUtils.isEmpty(table)) {
            throw new KDBizException("Data model " + request.getModel() + " has no table.");
        }
        return table;
    }

    /** 过滤条件(属性为列名)转为带参数的SQL */
    private static String where(QFilter f, List<Object> values) {
        String cp = f.getCP().trim().toLowerCase();
        String col = f.getProperty();
        String s;
        // Operators starting with is, such as is null, follow the column as written and bind no
        // value.
        if (cp.startsWith("is ")) {
            s = col + " " + cp;
        } else if (cp.endsWith("in")) {
            Object v = f.getValue();
            Collection<?> vs = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
            // An empty list can't form an IN list, so it becomes a constant: in with no values
            // matches nothing (1=0), and not in matches everything (1=1).
            s = vs.isEmpty() ? ("not in".equals(cp) ? "1=1" : "1=0") : col + " " + cp + " (" + String.join(",", Collections.nCopies(vs.size(), "?")) + ")";
            values.addAll(vs);
        } else if (Arrays.asList("=", "!=", "<>", ">", "<", ">=", "<=", "like", "not like").contains(cp)) {
            // Values are bound as given, so a like pattern must already carry its wildcards.
            s = col + " " + cp + " ?";
            values.add(f.getValue() instanceof DynamicObject ? ((DynamicObject) f.getValue()).getPkValue() : f.getValue());
        } else {
            throw new KDBizException("Unsupported operator " + cp);
        }
        // Nested filters are folded left to right in parentheses: a, then OR b, then AND c gives
        // ((a) OR (b)) AND (c). The recursion appends values in that same order.
        for (QFilter.QFilterNest n : f.getNests(false)) {
            s = "(" + s + ") " + (n.isAnd() ? "AND" : "OR") + " (" + where(n.getFilter(), values) + ")";
        }
        return s;
    }
}
