// Stand-in for the platform's scheduled task: the host sets taskId, calls execute, may stop it and reads the feedback.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Holds a volatile stop flag and the last reported progress, description and custom data;
 * feedbackProgress drops its data argument.
 */
public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stop;
    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
