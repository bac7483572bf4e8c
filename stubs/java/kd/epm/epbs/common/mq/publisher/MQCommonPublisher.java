// Stand-in for the base-services module's message publisher: a published message is consumed on the message
// pool by the project's service for it (data-integration batches: epm/epdm EtlTaskMsService.exeDIIntegrationBat).
package kd.epm.epbs.common.mq.publisher;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;

public class MQCommonPublisher {

    /** Publishes one batch of a data-integration run (a serialised message map). */
    public static void publishDIDataIntegrationBat(String message) {
        EpbsThreadPools.runMqConsumer(() -> DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService",
                "exeDIIntegrationBat", message));
    }
}
