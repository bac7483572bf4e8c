// Stand-in for the platform's named SQL parameter (name, java.sql.Types type, value).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /**
     * This stub drops the name and dbType and keeps only the value for binding, unlike the
     * platform's parameter, which carries all three.
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
