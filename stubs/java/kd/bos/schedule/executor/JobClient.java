// Stand-in for the platform's scheduler client: runs a task class as a job on a scheduler thread and keeps its run.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;

public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static void register(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /**
     * Makes an instance of the task class (an AbstractTask) and runs it on a new thread with the caller's request
     * context and these parameters; scheduleId is null for a real-time job. Returns the task id.
     */
    public static String dispatch(String taskClassName, String scheduleId, Map<String, Object> params) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Task class " + taskClassName + " failed: " + e);
        }
        String taskId = String.valueOf(ID.genLongId());
        task.setTaskId(taskId);
        TaskInfo info = new TaskInfo(taskId, scheduleId, task);
        register(info);
        RequestContext ctx = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(ctx);
            String error = null;
            try {
                task.execute(ctx, params);
            } catch (Throwable e) {
                LogFactory.getLog(JobClient.class).error("task " + taskId + " failed", e);
                error = String.valueOf(e.getMessage());
            } finally {
                info.end(error);
            }
        }, "schedule-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }

    /** Asks the task to stop; it ends when it next checks isStop(). */
    public static void stop(String taskId) {
        TaskInfo info = TASKS.get(taskId);
        if (info != null && info.getTask() != null) {
            info.getTask().stop();
        }
    }
}
