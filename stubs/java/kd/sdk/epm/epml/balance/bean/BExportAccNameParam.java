// Stand-in for the SDK's parameter of the account-name resolving export extension.
package kd.sdk.epm.epml.balance.bean;

import com.google.common.collect.Table;

public class BExportAccNameParam {
    private Table<String, String, String> accEntityTable;

    public void setAccEntityTable(Table<String, String, String> accEntityTable) {
        this.accEntityTable = accEntityTable;
    }
}
