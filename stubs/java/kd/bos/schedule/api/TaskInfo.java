// Stand-in for the platform's record of a scheduled task run: its schedule, the running task and whether it ended.
package kd.bos.schedule.api;

import kd.bos.schedule.executor.AbstractTask;

public class TaskInfo {
    private final String id;
    private final String scheduleId;
    private final AbstractTask task;
    private volatile boolean done;
    private volatile String error;

    public TaskInfo(String id, String scheduleId, AbstractTask task) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.task = task;
    }

    public String getId() {
        return id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    /** The task run (its feedback: progress, description, custom data); null if not run by the scheduler. */
    public AbstractTask getTask() {
        return task;
    }

    public boolean isDone() {
        return done;
    }

    /** The message of the exception the task ended with, null if none. */
    public String getError() {
        return error;
    }

    public void end(String error) {
        this.error = error;
        this.done = true;
    }
}
