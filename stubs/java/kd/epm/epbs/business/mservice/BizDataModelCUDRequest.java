// Stand-in for the base-services request to save rows into a business model's data.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

public class BizDataModelCUDRequest {
    private final Long modelId;
    private final Long bizModelId;
    private TraceInfoParam traceInfo;
    private List<Row> rows = new ArrayList<>();
    private boolean disallowDynamicData;

    public BizDataModelCUDRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setTraceInfo(TraceInfoParam traceInfo) {
        this.traceInfo = traceInfo;
    }

    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    /** Adds a row of the map's values by key; a null or empty map adds a null (skipped) row. */
    public void add(Map<String, Object> values) {
        if (values == null || values.isEmpty()) {
            rows.add(null);
            return;
        }
        Field[] fields = values.entrySet().stream()
                .map(e -> new Field(e.getKey(), DataType.of(e.getValue() == null ? null : e.getValue().getClass())))
                .toArray(Field[]::new);
        add(new RowMeta(fields), values.values().toArray());
    }

    public void add(RowMeta meta, Object[] values) {
        rows.add(new CudRow(meta, values));
    }

    public RowMeta getRowMeta(Row row) {
        return ((CudRow) row).meta();
    }

    /** Kept for the caller; the save leaves out fields the model's table does not have either way. */
    public void setDisallowDynamicData(boolean disallowDynamicData) {
        this.disallowDynamicData = disallowDynamicData;
    }

    private static class CudRow extends AbstractRow {
        CudRow(RowMeta meta, Object[] values) {
            super(meta, values);
        }

        RowMeta meta() {
            return meta;
        }
    }
}
