// Stand-in for the SDK's numeric check-report column.
package kd.sdk.epm.epml.check.reportform.colmn;

public class DecimalColumn extends Column {
    public DecimalColumn(String key) {
        super(key, false);
    }
}
