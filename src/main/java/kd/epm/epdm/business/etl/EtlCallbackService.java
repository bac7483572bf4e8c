/*
 * Passes an incoming run-status map to a new IscxService and returns its reply unchanged.
 */
package kd.epm.epdm.business.etl;

import java.util.Map;

/**
 * 采集运行状态回调微服务（epm/epdm），由iscx的MQ发布者调用
 */
public class EtlCallbackService {

    public Map<String, Object> iscxRunningStatus(Map<String, Object> paras) {
        return new IscxService().callback(paras);
    }
}
