package kd.epm.epdm.business.datamodel.util.setter;

import java.util.Map;

/**
 * 属性设置接口
 */
public interface Setter {
    /**
     * 获取模型属性信息的Map,用于序列化
     * @return schema map
     */
    Map<String, Object> getSchema();
}
