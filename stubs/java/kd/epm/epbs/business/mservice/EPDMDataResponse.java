// Stand-in for the base-services response of the data-model services (code 200 = success).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMDataResponse<T> implements Serializable {
    private final int code;
    private final String message;
    private T data;
    private Pager pager;

    public EPDMDataResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public EPDMDataResponse(int code, String message, T data) {
        this(code, message);
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }

    public static class Pager implements Serializable {
        private final int total;

        public Pager(int total) {
            this.total = total;
        }

        public int getTotal() {
            return total;
        }
    }
}
