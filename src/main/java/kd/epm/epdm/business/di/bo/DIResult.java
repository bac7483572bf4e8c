/*
 * Immutable save result holding a success flag and a message, both fixed by the constructor.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 集成配置保存结果
 */
public class DIResult {
    private final boolean success;
    private final String message;

    public DIResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
