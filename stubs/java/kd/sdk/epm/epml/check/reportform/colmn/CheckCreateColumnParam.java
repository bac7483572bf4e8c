// Stand-in for the SDK's check-report column set, looked up by column key.
package kd.sdk.epm.epml.check.reportform.colmn;

import java.util.List;

public class CheckCreateColumnParam {
    private final List<Column> columns;

    public CheckCreateColumnParam(List<Column> columns) {
        this.columns = columns;
    }

    public Column getColumn(String key) {
        return columns.stream().filter(c -> c.getKey().equals(key)).findFirst().orElse(null);
    }
}
