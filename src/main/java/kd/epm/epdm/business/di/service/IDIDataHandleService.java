package kd.epm.epdm.business.di.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.Pair;

/**
 * 转换表处理
 */
public interface IDIDataHandleService {

    /**
     * 建财年期间的转换表
     *
     * @param tablePair p1 导入表，p2 转换表
     */
    void doCreate(Pair<String, String> tablePair, DynamicObject scheme, String year, String period, Long busModelId, String app);
}
