// Stand-in for the SDK's default (no customisation) implementation of the export extension point.
package kd.sdk.epm.epml.balance.extplugin;

import kd.sdk.epm.epml.balance.bean.BExportAccNameParam;
import kd.sdk.epm.epml.balance.bean.BRowSetAccNameParam;

public class AfterVoucherListExportQueryExtPluginDefImpl implements IAfterVoucherListExportQueryExtPlugin {
    @Override
    public void customizeRowSetAccName(BRowSetAccNameParam param) {
    }

    @Override
    public void resolveAccName(BExportAccNameParam param) {
    }
}
