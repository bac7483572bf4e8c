// Stand-in for the base-services module's operation result: success flag, message and data.
package kd.epm.epbs.common.util;

public class EpbsOperationResult<T> {
    private boolean success = true;
    private String msg;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "EpbsOperationResult{success=" + success + ", msg=" + msg + ", data=" + data + "}";
    }
}
