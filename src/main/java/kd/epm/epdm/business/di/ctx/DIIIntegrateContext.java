/*
 * Defines what an integration run reads and writes. It covers the app, batch number, and scheme,
 * model and business model as id-number pairs, as well as scope members per dimension. It also
 * covers mapping rules with their indexes, string-keyed custom parameters read and stored through
 * generic methods whose type the caller picks, and the output value list. The clear methods let a
 * caller drop combined mappings, one key's simple mappings, all simple mappings or every mapping.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;

/**
 * 集成运行上下文：模型、方案、范围成员、映射规则、自定义参数和待输出的值
 */
public interface DIIIntegrateContext {

    String getApp();

    String getBatNo();

    /** p1 方案 id，p2 方案编码（即取数任务编码） */
    Pair<Long, String> getSchema();

    Pair<Long, String> getModel();

    Pair<Long, String> getBusModel();

    Map<String, List<String>> getFy();

    Map<String, List<String>> getPeriod();

    Map<String, List<String>> getOrg();

    Map<String, List<String>> getOtherTarDim();

    <T> T getCustomParam(String key);

    <T> void putCustomParam(String key, T val);

    ValueList getValueList();

    void setValueList(ValueList values);

    Collection<String> getMetrics();

    Map<String, List<String>> getDefMapping();

    List<DIMappedRow> getCombineMapping();

    List<DIMappedRow> getSpecialCombMapping();

    Set<String> getAllSrcDim();

    Set<String> getAllTarDim();

    Map<String, String> getSingleDimMapExtend();

    Set<String> getTarDimFromComb();

    List<DIMappedRow> getSimpleMappingByKey(String key);

    Map<Integer, Object> getSimpleMappingIndexByKey(String key);

    Map<Long, String> getDimIndexByKey(String key);

    void clearCombineMapping();

    void clearSimpleMapping(String key);

    void clearSimpleMapping();

    void clearAllMapping();

    IntegrateProductEnum getSrcProduct();

    Class<? extends AbstractDIIntegrateService> getServiceClass();
}
