package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * 状态回调，无需配置：序列化为空对象
 */
@JsonAutoDetect
public class StatusCallback {
}
