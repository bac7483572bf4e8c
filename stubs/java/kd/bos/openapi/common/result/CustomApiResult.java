// Stand-in for the platform's result of an open-API call.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private boolean status;
    private T data;
    private String errorCode;
    private String message;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.data = data;
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean isStatus() { return status; }

    public T getData() { return data; }

    public String getErrorCode() { return errorCode; }

    public String getMessage() { return message; }
}
