/*
 * Entries-model variant that takes the conversion table's target columns straight from the
 * mapping's allTarDim set instead of the model's dimensions.
 */
package kd.epm.epdm.business.di.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * 中间表处理类-分录模型：目标字段取方案映射的目标字段
 */
public class DIMidEntriesDataHandleService extends DIMidDataHandleService {

    @Override
    protected Collection<String> getTarDims(Map<String, Object> mapping) {
        return (Set<String>) mapping.get("allTarDim");
    }
}
