/*
 * Carries the outcome of a run request as a code, a payload and an optional message. Instances
 * come only from the static build methods, since the only setter is the chainable setMessage. A
 * successful start also records the task status number taken from the enum.
 */
package kd.epm.epdm.business.etl.vo;

import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 运行结果：200 成功，400 状态不允许，500 错误
 */
public class RunningStatus {

    private int code;

    private Object data;

    private String message;

    /**
     * 成功时的任务状态编码
     */
    private String status;

    /**
     * Leaves message and status null; callers that need a message use the overload below.
     */
    public static RunningStatus build(int code, Object data) {
        RunningStatus status = new RunningStatus();
        status.code = code;
        status.data = data;
        return status;
    }

    public static RunningStatus build(int code, Object data, String message) {
        return build(code, data).setMessage(message);
    }

    /**
     * 启动成功，data为部署（流程实例）id
     */
    public static RunningStatus buildSuccess(ETLStatusEnum statusEnum, long deployId) {
        // The deploy id is boxed to a Long here, so getData returns a Long on this path.
        RunningStatus status = build(200, deployId);
        status.status = statusEnum.getNumber();
        return status;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public RunningStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getStatus() {
        return status;
    }
}
