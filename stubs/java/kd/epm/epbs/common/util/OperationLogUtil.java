// Stand-in for the base-services module's operation log: each entry goes to the operation-log channel.
package kd.epm.epbs.common.util;

import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationLogUtil {
    private static final Logger LOG = Logger.getLogger("kd.epm.epbs.oplog");

    public static void writeLog(String appId, String formId, IOperationTypeInfo op, MultiLangEnumBridge desc) {
        writeLog(appId, formId, op, desc, RequestContext.get().getOrgId());
    }

    public static void writeLog(String appId, String formId, IOperationTypeInfo op, MultiLangEnumBridge desc, Long orgId) {
        LOG.info(String.format("app=%s form=%s op=%s(%s) org=%s user=%s: %s", appId, formId, op.getNumber(),
                op.getName(), orgId, RequestContext.get().getCurrUserId(), desc));
    }
}
