// Stand-in for the integration server's data-flow service (isc/iscx/IscDataFlowService): switches deployed triggers
// on and off and keeps the runs started, with their parameters and state; it runs no flow.
package kd.isc.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscDataFlowService {
    /** Runs started, by id: trigger, params, state (R running, S done, F failed, X terminated). */
    static final Map<Long, Map<String, Object>> RUNS = new ConcurrentHashMap<>();

    public void enable(String trigger) {
        setEnable(trigger, true);
    }

    public void disable(String trigger) {
        setEnable(trigger, false);
    }

    private static void setEnable(String trigger, boolean enable) {
        DynamicObject row = trigger(trigger);
        row.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public long start(String trigger, Map<String, Object> params) {
        DynamicObject row = trigger(trigger);
        long id = ID.genLongId();
        DynamicObject stream = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
        stream.set("id", id);
        stream.set("number", row.getString("number") + "_" + id);
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("trigger_number", trigger);
        run.put("stream_number", stream.getString("number"));
        run.put("params", params);
        RUNS.put(id, run);
        setState(id, "R");
        return id;
    }

    public Map<String, Object> getState(long id) {
        Map<String, Object> state = new LinkedHashMap<>(run(id));
        state.put("stream_id", id);
        return state;
    }

    /** Runs a failed or terminated run again; false for a run that is running or done. */
    public boolean retry(long id) {
        String state = (String) run(id).get("state");
        if (!"F".equals(state) && !"X".equals(state)) {
            return false;
        }
        setState(id, "R");
        return true;
    }

    public void tryTerminate(long id) {
        if ("R".equals(run(id).get("state"))) {
            setState(id, "X");
        }
    }

    private static void setState(long id, String state) {
        Map<String, Object> run = run(id);
        run.put("state", state);
        DynamicObject stream = QueryServiceHelper.exists("iscx_data_stream", id) ? BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream")
                : BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
        stream.set("id", id);
        stream.set("number", run.get("stream_number"));
        stream.set("state", state);
        SaveServiceHelper.save(new DynamicObject[]{stream});
    }

    private static Map<String, Object> run(long id) {
        Map<String, Object> run = RUNS.get(id);
        if (run == null) {
            throw new KDBizException("No run with id " + id);
        }
        return run;
    }

    private static DynamicObject trigger(String number) {
        DynamicObject found = QueryServiceHelper.queryOne("iscx_data_flow_trigger", "id", new QFilter[]{new QFilter("number", "=", number)});
        if (found == null || !IscResourceBuildService.TRIGGERS.containsKey(number)) {
            throw new KDBizException("Trigger not deployed: " + number);
        }
        return BusinessDataServiceHelper.loadSingle(found.get("id"), "iscx_data_flow_trigger");
    }
}
