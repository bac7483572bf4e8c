// Stand-in for the platform's record of a scheduled task run.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private final String scheduleId;

    public TaskInfo(String id, String scheduleId) {
        this.id = id;
        this.scheduleId = scheduleId;
    }

    public String getId() {
        return id;
    }

    public String getScheduleId() {
        return scheduleId;
    }
}
