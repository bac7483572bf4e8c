// Stand-in for the base-services helper of integrated (data-combination) models: the application supplies the hooks;
// the helper checks and queries the deployed output table (route epm.dw, see IntegratedModeUtils.getTableName).
package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizDataSqlHelper;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;

public abstract class EpbsIntegratedModelHelper {
    public static final String APP_ID = "epdm";
    static final String OUTPUT_ROUTE = "epm.dw";

    public abstract void initDataModelTree(TreeView treeView, String focusNodeId);

    public abstract <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data);

    /** The where text with the user's row permission on the data model added. */
    protected abstract String DataModelPermHelperFilterRecords(Long dataModelId, String where);

    public abstract DynamicObject EpdmAnalysisEnumGetLoadSingle(Object pkId, boolean cache);

    public abstract void editBasicInfo(Long dataModel, String name, Long catalogId);

    public abstract void deploy(AbstractFormPlugin plugin, UiData data);

    public abstract EPDMDataResponse<Map<String, Object>> modifyModel(String number, String name, Long mainModelId, List<TableField> fields);

    public abstract void doDeleteTable(AbstractFormPlugin plugin);

    /** Whether the table exists and holds a row. */
    public boolean hasData(BizTableRequest request) {
        if (!DB.exitsTable(DBRoute.of(request.getDbRout()), request.getTable())) {
            return false;
        }
        request.setCountOnly(true);
        EPDMDataResponse<?> response = BizModelQueryServiceHelper.query(request);
        return response.getPager() != null && response.getPager().getTotal() > 0;
    }

    /**
     * Columns (the checked output fields of the design's last node) and rows of the model's deployed output table
     * that pass the filter and the user's row permission; pager null = all rows.
     */
    public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(Long dataModelId, QFilter filter, BizDataModelRequest.Pager pager) {
        UiData data = IntegratedModeUtils.getUiData(dataModelId);
        FlowNodeSerialize last = data == null ? null : IntegratedModeConverter.getLastNode(data);
        if (last == null) {
            return new EPDMDataResponse<>(500, "Integrated model " + dataModelId + " has no output node.");
        }
        String table = IntegratedModeUtils.getTableName(data.getNumber());
        if (!DB.exitsTable(DBRoute.of(OUTPUT_ROUTE), table)) {
            return new EPDMDataResponse<>(500, "Integrated model " + data.getNumber() + " is not deployed.");
        }
        List<IMColumn> columns = new ArrayList<>();
        for (TableField f : IntegratedModeUtils.getFields(last, data.getFlowNodes(), data.getFlowEdges())) {
            if (f.getChecked()) {
                columns.add(new IMColumn(IntegratedModeConverter.getRenameMapOutputNumber(f, IntegratedModeUtils.getFieldUniqueName(f),
                        last.getFieldRenames()), f.getName()));
            }
        }
        List<Object> params = new ArrayList<>();
        String where = DataModelPermHelperFilterRecords(dataModelId, filter == null ? "1=1" : BizDataSqlHelper.sql(filter, params));
        String sql = "SELECT * FROM " + table + " WHERE " + where;
        if (pager != null) {
            sql += " LIMIT " + pager.getPageSize() + " OFFSET " + (long) (pager.getCurrPage() - 1) * pager.getPageSize();
        }
        List<JSONObject> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("EpbsIntegratedModelHelper", DBRoute.of(OUTPUT_ROUTE), sql, params.toArray())) {
            Set<String> names = Arrays.stream(ds.getRowMeta().getFields()).map(f -> f.getName().toLowerCase()).collect(Collectors.toSet());
            while (ds.hasNext()) {
                Row row = ds.next();
                JSONObject json = new JSONObject();
                columns.stream().filter(c -> names.contains(c.getCode().toLowerCase()))
                        .filter(c -> row.get(c.getCode()) != null).forEach(c -> json.put(c.getCode(), row.get(c.getCode())));
                rows.add(json);
            }
        }
        return new EPDMDataResponse<>(200, "", new Tuple<>(columns, rows));
    }
}
