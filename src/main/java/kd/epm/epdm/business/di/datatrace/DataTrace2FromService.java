/*
 * Buffers one epdm_ditrace record per traced cell, stamped with the model, business model and app
 * given at construction, then writes them all in one save. Callers call saveCellDataTemp for each
 * cell and saveCellDataPremanent once the data itself is saved; until then the records exist only
 * in memory.
 */
package kd.epm.epdm.business.di.datatrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 数据追溯：先暂存各单元格的来源，保存数据后一并写入 epdm_ditrace
 */
public class DataTrace2FromService {
    private final Long modelId;
    private final Long busModelId;
    private final String app;
    private final List<DynamicObject> buffer = new ArrayList<>();

    public DataTrace2FromService(Long modelId, Long busModelId, String app) {
        this.modelId = modelId;
        this.busModelId = busModelId;
        this.app = app;
    }

    public void saveCellDataTemp(Map<String, String> dims, DataTraceFrom from) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject("epdm_ditrace");
        trace.set("model", modelId);
        trace.set("busmodel", busModelId);
        trace.set("app", app);
        // The dimension map and the source are stored as JSON text produced by JSONUtils.
        trace.set("dims", JSONUtils.toString(dims));
        trace.set("trace", JSONUtils.toString(from));
        buffer.add(trace);
    }

    public void saveCellDataPremanent(String fromType) {
        // With nothing buffered no save call is made at all.
        if (buffer.isEmpty()) {
            return;
        }
        // The from type is applied to every buffered record at save time, not when each record is
        // buffered.
        buffer.forEach(t -> t.set("fromtype", fromType));
        SaveServiceHelper.save(buffer.toArray(new DynamicObject[0]));
        // Cleared only after save returns; if save throws, the records stay buffered.
        buffer.clear();
    }
}
