// Stand-in support of the base-services data services: where a business model's data lives, and SQL with parameters.
package kd.epm.epbs.business.mservice.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class BizDataSqlHelper {

    /** {table, route} of a data model: its main model's table, else its number ("table[@route]"). */
    public static String[] dataModelTable(Long dataModelId) {
        QFilter[] byId = new QFilter("id", "=", dataModelId).toArray();
        DynamicObject main = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "table", byId);
        String t = main == null ? null : main.getString("table");
        if (StringUtils.isEmpty(t)) {
            DynamicObject res = QueryServiceHelper.queryOne("epdm_dm", "number", byId);
            t = res == null ? null : res.getString("number");
        }
        if (StringUtils.isEmpty(t)) {
            throw new KDBizException("Data model " + dataModelId + " has no table.");
        }
        int at = t.indexOf('@');
        return at < 0 ? new String[]{t, EPDMConstant.getDBRoute().getRouteKey()} : new String[]{t.substring(0, at), t.substring(at + 1)};
    }

    /** {table, route} of a business model's data (the table of its data model). */
    public static String[] bizModelTable(Long modelId, Long bizModelId) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            throw new KDBizException("Business model " + bizModelId + " of model " + modelId + " not found.");
        }
        return dataModelTable(bizModel.getDataModelId());
    }

    /** {table, route} a request reads. */
    public static String[] target(BizDataModelRequest r) {
        if (r instanceof BizTableRequest) {
            BizTableRequest t = (BizTableRequest) r;
            return new String[]{t.getTable(), StringUtils.isEmpty(t.getDbRout()) ? EPDMConstant.getDBRoute().getRouteKey() : t.getDbRout()};
        }
        return bizModelTable(r.getModelId(), r.getBizModelId());
    }

    public static List<String> columns(String[] table) {
        AbsDataSource ds = new AbsDataSource(null, table[1]);
        return DDLWrapper.factory(ds).getColumnNames(ds, table[0]);
    }

    /** The filters joined by AND ("" for none), values added to params. */
    public static String where(List<QFilter> filters, List<Object> params) {
        StringJoiner sj = new StringJoiner(" AND ");
        if (filters != null) {
            filters.stream().filter(f -> f != null).forEach(f -> sj.add("(" + sql(f, params) + ")"));
        }
        return sj.length() == 0 ? "" : sj.toString();
    }

    public static String sql(QFilter f, List<Object> params) {
        String cp = f.getCP().trim().toLowerCase();
        if ("expr".equals(cp)) {
            return f.toString();
        }
        String p = f.getProperty();
        Object v = f.getValue() instanceof Character ? f.getValue().toString() : f.getValue();
        String s;
        if (cp.startsWith("is ")) {
            s = p + " " + cp;
        } else if (cp.endsWith("in")) {
            Collection<?> vs = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
            s = vs.isEmpty() ? ("not in".equals(cp) ? "1=1" : "1=0") : p + " " + cp + " (" + String.join(",", Collections.nCopies(vs.size(), "?")) + ")";
            params.addAll(vs);
        } else if ("ftlike".equals(cp)) {
            s = p + " like ?";
            params.add("%" + v + "%");
        } else {
            s = p + " " + cp + " ?";
            params.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            s = "(" + s + ") " + (n.isAnd() ? "AND" : "OR") + " (" + sql(n.getFilter(), params) + ")";
        }
        return s;
    }

    /** SELECT ... FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY of a request, without paging. */
    public static String select(BizDataModelRequest r, String table, List<Object> params) {
        StringJoiner cols = new StringJoiner(", ");
        if (!r.isAllFields()) {
            r.getSelects().forEach(f -> cols.add((StringUtils.isEmpty(f.getFunc()) ? f.getField() : f.getFunc() + "(" + f.getField() + ")")
                    + " AS " + f.getAlias()));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(cols.length() == 0 ? "*" : cols.toString()).append(" FROM ").append(table);
        String where = where(r.getFilters(), params);
        sql.append(where.isEmpty() ? "" : " WHERE " + where);
        sql.append(StringUtils.isEmpty(r.getGroup()) ? "" : " GROUP BY " + r.getGroup());
        String having = where(r.getHaving(), params);
        sql.append(having.isEmpty() ? "" : " HAVING " + having);
        sql.append(StringUtils.isEmpty(r.getOrderBy()) ? "" : " ORDER BY " + r.getOrderBy());
        return sql.toString();
    }
}
