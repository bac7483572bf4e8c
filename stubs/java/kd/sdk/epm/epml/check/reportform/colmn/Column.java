// Stand-in for the SDK's check-report column.
package kd.sdk.epm.epml.check.reportform.colmn;

public class Column {
    private final String key;
    private final boolean baseData;

    public Column(String key, boolean baseData) {
        this.key = key;
        this.baseData = baseData;
    }

    public String getKey() {
        return key;
    }

    public boolean isBaseData() {
        return baseData;
    }
}
