// Stand-in for the SDK's service result (code, message, data).
package kd.sdk.epm.service;

public class EpmResult<T> {
    private final int code;
    private final String message;
    private final T data;

    public EpmResult(int code, T data) {
        this(code, null, data);
    }

    public EpmResult(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
