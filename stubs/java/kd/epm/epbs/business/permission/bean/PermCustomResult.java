// Stand-in for the base-services custom data-permission result (all allowed, or the caller's data).
package kd.epm.epbs.business.permission.bean;

public class PermCustomResult<T> {
    private final boolean all;
    private final T data;

    public PermCustomResult(boolean all, T data) {
        this.all = all;
        this.data = data;
    }

    public PermCustomResult(T data) {
        this(false, data);
    }

    public boolean isAll() {
        return all;
    }

    public T getData() {
        return data;
    }
}
