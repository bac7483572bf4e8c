/*
 * Checks that starting ETL tasks from the task list's popup callback writes a running-status row
 * and hands the merged parameters to the flow engine, and that a later engine callback updates
 * that same row. It also checks that only deployed or stopped tasks can start, both through the
 * popup path and through EtlRunningConfigService. Each test first gets a fresh link from
 * EtlSeed.boot. deployed() builds, saves and deploys a task on that link. runs() reads that task's
 * running rows, and the assertions count and inspect them.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epdm.business.TestSeed;
import kd.epm.epdm.business.etl.EtlRunningConfigService;
import kd.epm.epdm.business.etl.EtlSeed;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.vo.RunningConfig;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.ETLStatusEnum;

class EtlTaskStartTest {
    /**
     * Link id returned by EtlSeed.boot; it is replaced before every test, so each test builds its
     * tasks on a fresh link.
     */
    private long link;

    @BeforeEach
    void boot() {
        link = EtlSeed.boot();
    }

    /**
     * The task carries two stored parameters, fyear_eq = 2023 and fnumber_in = A. Save runs before
     * deploy, and deploy is given the id read from the saved object; the same id is returned to
     * the caller.
     */
    private long deployed(String number, String status) throws Exception {
        DynamicObject task = EtlSeed.task(number, link);
        TestSeed.set(task, "status", status);
        TestSeed.row(task, "params", "param_number", "fyear_eq", "param_name", "year", "param_value", "2023");
        TestSeed.row(task, "params", "param_number", "fnumber_in", "param_name", "number", "param_value", "A");
        SaveServiceHelper.save(new DynamicObject[]{task});
        new IscxService().deploy(task.getLong("id"), FlowType.ManualTable);
        return task.getLong("id");
    }

    /**
     * Each start adds one row, so a row count is the number of starts. runningparam holds the JSON
     * of the parameters the run used.
     */
    private static DynamicObjectCollection runs(long task) {
        return QueryServiceHelper.query("epdm_etl_running_status", "deployid,status,runningparam", new QFilter("task", "=", task).toArray());
    }

    @Test
    @SuppressWarnings("unchecked")
    void startsTasksFromThePopupValues() throws Exception {
        long t1 = deployed("T1", ETLStatusEnum.Deployed.getNumber());
        long t2 = deployed("T2", ETLStatusEnum.Deployed.getNumber());
        FormView view = new FormView("epdm_etl_task");
        // The popup returns the task id and an override for fnumber_in only. The unchanged
        // fyear_eq must still reach the engine with its stored value 2023.
        Map<String, Object> back = new HashMap<>();
        back.put("id", t1);
        back.put("fnumber_in", java.util.Arrays.asList("A", "B"));
        EPDMETLTaskHelper.etlCollectionPageBack(view, back, "epdm_etl_task");
        assertEquals(1, view.getNotifications("success").size());
        DynamicObject run = runs(t1).get(0);
        assertEquals(ETLStatusEnum.Running.getNumber(), run.getString("status"));
        // The list [A, B] is stored comma-joined as "A,B" in the row's JSON, while the engine
        // state read below keeps it as a list. The second argument is printed if the check fails.
        assertTrue(run.getString("runningparam").contains("\"value\":\"A,B\""), run.getString("runningparam"));
        Map<String, Object> state = new IscxService().getState(run.getLong("deployid"));
        assertEquals("2023", ((Map<String, Object>) state.get("params")).get("fyear_eq"));
        assertEquals(java.util.Arrays.asList("A", "B"), ((Map<String, Object>) state.get("params")).get("fnumber_in"));
        // the run's callback finds the row the start wrote
        Map<String, Object> req = new HashMap<>();
        // stream_id is the deploy id recorded on the row and trigger_id is the task; state S must
        // turn that row into RUN_COMPLETE.
        req.put("stream_id", run.getLong("deployid"));
        req.put("trigger_id", t1);
        req.put("state", "S");
        Map<String, Object> res = DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlCallbackService", "iscxRunningStatus", req);
        assertEquals(200, res.get("code"), String.valueOf(res.get("message")));
        assertEquals(ETLStatusEnum.RUN_COMPLETE.getNumber(), runs(t1).get(0).getString("status"));

        // The key -1 points at id 999, which has no task. It must produce the single error while
        // t1 and t2 still start: t1 reaches two rows, counting its earlier run, and t2 gets one.
        Map<Long, Map<String, Object>> multi = new HashMap<>();
        multi.put(t1, new HashMap<>(java.util.Collections.singletonMap("id", t1)));
        multi.put(t2, new HashMap<>(java.util.Collections.singletonMap("id", t2)));
        multi.put(-1L, new HashMap<>(java.util.Collections.singletonMap("id", 999L)));
        EPDMETLTaskHelper.etlCollectionPageBack(view, java.util.Collections.singletonMap("multiids", multi), "epdm_etl_task");
        assertEquals(2, runs(t1).size());
        assertEquals(1, runs(t2).size());
        assertEquals(1, view.getNotifications("error").size());
    }

    @Test
    void refusesATaskNotDeployedOrStopped() throws Exception {
        // The task is saved as Running, a status the start refuses.
        long running = deployed("T1", ETLStatusEnum.Running.getNumber());
        FormView view = new FormView("epdm_etl_task");
        Map<String, Object> back = new HashMap<>(java.util.Collections.singletonMap("id", running));
        EPDMETLTaskHelper.etlCollectionPageBack(view, back, "epdm_etl_task");
        assertEquals(1, view.getNotifications("error").size());
        RunningConfig conf = new RunningConfig();
        conf.setTaskId(running);
        // setRunningParams answers 400 for a task whose status can't start, 200 once the task is
        // Stopped, and 500 for an id with no task.
        assertEquals(400, new EtlRunningConfigService().setRunningParams(conf).getCode());
        // The status is written straight into the table, bypassing the save service, so the next
        // call reads Stopped.
        DB.execute(DBRoute.basedata, "update t_epdm_etl_task set fstatus = ? where fid = ?", new Object[]{ETLStatusEnum.Stopped.getNumber(), running});
        assertEquals(200, new EtlRunningConfigService().setRunningParams(conf).getCode());
        assertEquals(1, runs(running).size());
        conf.setTaskId(12345L);
        assertEquals(500, new EtlRunningConfigService().setRunningParams(conf).getCode());
    }
}
