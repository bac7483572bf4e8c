// Stand-in for the base-services deployment of integrated models: marks the storage schemes of the design deployed.
package kd.epm.epbs.business.integratedmode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.JSONUtils;

public class IntegratedModeDeployManageHelper {

    public static void deploy(UiData data) {
        deploy(data, null);
    }

    /** Every storage scheme holding a design of this number becomes deployed and idle (tableNumber is not kept). */
    public static void deploy(UiData data, String tableNumber) {
        for (DynamicObject row : QueryServiceHelper.query("epdm_undm_task", "linkedmodeid,content", null)) {
            UiData design = row.getString("content") == null ? null : JSONUtils.parse(row.getString("content"), UiData.class);
            if (design != null && data.getNumber() != null && data.getNumber().equals(design.getNumber())) {
                EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(row.getString("linkedmodeid"));
                task.setDepstatus(IntegratedModeUtils.DEPLOYED);
                task.setRunstatus("0");
                IntegratedModeUtils.saveOrUpdateByLinkedModeId(task);
            }
        }
    }
}
