// Stand-in for the platform's scheduler client: the host registers the task runs it starts.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class JobClient {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static void register(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
