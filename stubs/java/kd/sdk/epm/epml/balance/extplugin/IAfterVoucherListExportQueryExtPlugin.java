// Stand-in for the SDK's extension point called while a voucher/balance list is exported.
package kd.sdk.epm.epml.balance.extplugin;

import kd.sdk.epm.epml.balance.bean.BExportAccNameParam;
import kd.sdk.epm.epml.balance.bean.BRowSetAccNameParam;

public interface IAfterVoucherListExportQueryExtPlugin {
    void customizeRowSetAccName(BRowSetAccNameParam param);

    void resolveAccName(BExportAccNameParam param);
}
