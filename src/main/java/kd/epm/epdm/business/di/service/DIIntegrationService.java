/*
 * Sums one metric per combination of all target dimensions over the conversion table and writes
 * each group's total back to its rows, for saving to the multidimensional model. buildSumSql
 * produces the grouped query, buildUpdateSql turns each grouped result into updates that stamp
 * maxfid into ftraceid and the total into the sum column, and getValueItem reads rows back from
 * that same sum column. allDim, tarKey, executeId and the metric column names come from the base
 * class, and all three methods must agree on those column names.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest.SelectField;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.ctx.DIIIntegrateContext;
import kd.epm.epdm.business.di.ctx.IValueItem;
import kd.epm.epdm.business.di.ctx.ValueItem;
import kd.epm.epdm.business.di.output.DIIOutput;
import kd.epm.epdm.business.di.output.DIIntegrateOutPut;

/**
 * 多维集成：同一维度组合的度量汇总后保存到多维模型
 */
public class DIIntegrationService extends AbstractDIIntegrateService {

    public DIIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected DIIOutput getOutput() {
        return new DIIntegrateOutPut(_ctx);
    }

    /** 按全部维度分组：max(fidnew) 为 maxfid，度量合计为 summoney */
    @Override
    protected BizTableRequest buildSumSql(String convertTable) {
        BizTableRequest request = new BizTableRequest(convertTable, dbRoute.getRouteKey(), null);
        List<SelectField> selects = new ArrayList<>(allDim.size() + 2);
        SelectField maxFid = new SelectField("fidnew", "maxfid");
        maxFid.setFunc("max");
        selects.add(maxFid);
        SelectField sum = new SelectField(("f" + singleMetricSuffix).toLowerCase(), "summoney");
        sum.setFunc("sum");
        selects.add(sum);
        List<String> group = allDim.stream().map(d -> "f" + tarKey(d)).collect(Collectors.toList());
        group.forEach(f -> selects.add(new SelectField(f, f)));
        request.setSelects(selects);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("fexecuteid", "=", executeId));
        // Only rows of this execution that matched (status '1') and carry no message are summed,
        // so unmatched or failed rows belong to no group.
        filters.add(new QFilter("fmatchingstatus", "=", '1'));
        filters.add(QFilter.isNull("fmsg"));
        request.setFilters(filters);
        request.setGroup(String.join(",", group));
        // The page size is raised to the maximum so every group comes back in a single page.
        request.getPager().setPageSize(Integer.MAX_VALUE);
        return request;
    }

    @Override
    protected Set<String> getAllTarDimLow() {
        // Dimension names that differ only by case collapse into one entry.
        return allDim.stream().map(String::toLowerCase).collect(Collectors.toSet());
    }

    @Override
    protected List<String> getAllNeedTarDim() {
        return allDim;
    }

    /** 组内各行的追溯 id 取 maxfid，汇总值写入 f<度量>_sum_s */
    @Override
    protected List<Pair<String, Object[]>> buildUpdateSql(Map<String, Object> value, String convertTable) {
        // value holds one grouped result, carrying the keys groupids, maxfid and summoney.
        StringBuilder ids = (StringBuilder) value.get("groupids");
        if (ids == null || ids.length() == 0) {
            return Collections.emptyList();
        }
        List<Pair<String, Object[]>> sqls = new ArrayList<>(1);
        // The last character of groupids is dropped before the groups are split out, and each
        // group is a comma-separated list of fidnew values.
        for (String group : getGroupidsList(ids.substring(0, ids.length() - 1))) {
            String[] idArr = group.split(",");
            Object[] params = new Object[idArr.length + 2];
            params[0] = value.get("maxfid");
            params[1] = value.get("summoney");
            for (int i = 0; i < idArr.length; i++) {
                params[i + 2] = Long.valueOf(idArr[i]);
            }
            // Example: group "5,7" gives "where fidnew in (?,?)" with params [maxfid, summoney, 5,
            // 7]; a non-numeric id makes Long.valueOf throw.
            sqls.add(Pair.onePair("update " + convertTable + " set ftraceid = ?, f" + singleMetricSumS + " = ? where fidnew in ("
                    + String.join(",", Collections.nCopies(idArr.length, "?")) + ")", params));
        }
        return sqls;
    }

    @Override
    protected IValueItem getValueItem(DataSet dataSet, Row row) {
        ValueItem item = new ValueItem();
        for (String dim : allDim) {
            item.setProperty(dim, D.s(row.get("f" + tarKey(dim))));
        }
        item.setProperty("idnew", row.getLong("fidnew"));
        // The value is read from the sum column that buildUpdateSql fills, so every row of a group
        // carries the group total.
        item.setValue(row.getBigDecimal("f" + singleMetricSumS));
        return item;
    }
}
