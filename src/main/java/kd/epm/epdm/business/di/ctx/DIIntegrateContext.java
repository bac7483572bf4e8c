/*
 * Carries the state of one data-integration run: model, business model and scheme pairs, org,
 * fiscal-year and period selections, the service class, app, batch number and a free-form
 * parameter map. DIMappedBuilder builds the mapping data lazily on first access and holds it as
 * one map. The getters cast entries such as allMapping, defMapping, mappingIndex, dimIndex and the
 * dimension sets out of that map. Metrics and the source product are likewise computed once and
 * cached. The clear methods empty parts of allMapping or drop the whole map, so the next getter
 * rebuilds it.
 */
package kd.epm.epdm.business.di.ctx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.enums.IntegrateProductEnum;
import kd.epm.epdm.business.di.service.AbstractDIIntegrateService;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DIIntegrateContext implements DIIIntegrateContext {
    /**
     * Id/string pairs; the scheme's p1 is the epdm_discheme id used for the source product, and
     * its p2 is passed to metric collection.
     */
    private Pair<Long, String> model,busModel, scheme;
    private IntegrateProductEnum srcProduct;
    private Map<String, List<String>> fy, period, org;
    /**
     * Created empty by the constructor, so custom parameter calls never meet a null map.
     */
    private Map<String, Object> customParams;
    private Map<String, Object> mappingMap;

    private ValueList valueList;
    Class<? extends AbstractDIIntegrateService> serviceClass;
    private Set<String> metricSet;

    String app, batNo;
    private Map<String, List<String>> otherTarDim;

    /**
     * A null org yields a new empty map on each call, so writes to that map are not kept; fy,
     * period, otherTarDim and valueList behave the same way.
     */
    public Map<String, List<String>> getOrg() {
        return org == null ? new HashMap<>(16) : org;
    }


    public Map<String, List<String>> getOtherTarDim() {
        return otherTarDim == null ? new HashMap<>(16) : otherTarDim;
    }

    public void setOtherTarDim(Map<String, List<String>> otherTarDim) {
        this.otherTarDim = otherTarDim;
    }

    public DIIntegrateContext(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme, Map<String, List<String>> org, Map<String, List<String>> fy, Map<String, List<String>> period, Class<? extends AbstractDIIntegrateService> serviceClass, String app, String batNo) {
        this.model = model;
        this.busModel = busModel;
        this.scheme = scheme;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.serviceClass = serviceClass;
        this.app = app;
        this.batNo = batNo;
        initEnv();
    }

    private void initEnv() {
        customParams = new HashMap<>();
    }


    @Override
    public String getApp() {
        return app;
    }

    @Override
    public String getBatNo() {
        return this.batNo;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return this.scheme;
    }

    @Override
    public Map<String, List<String>> getFy() {
        return fy == null ? new HashMap<>(16) : fy;
    }

    @Override
    public Map<String, List<String>> getPeriod() {
        return period == null ? new HashMap<>(16) : period;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getBusModel() {
        return busModel;
    }

    @Override
    public <T> T getCustomParam(String key) {
        // Unchecked cast to the caller's type: a wrong type surfaces as ClassCastException at the
        // call site, and a missing key gives null.
        return (T) customParams.get(key);
    }

    @Override
    public <T> void putCustomParam(String key, T val) {
        customParams.put(key, val);
    }

    @Override
    public ValueList getValueList() {
        return valueList == null ? new ValueList() : this.valueList;
    }

    @Override
    public void setValueList(ValueList values) {
        this.valueList = values;
    }

    @Override
    public Collection<String> getMetrics() {
        // Computed once; the clear methods do not reset it, so the set keeps the metrics from the
        // first build.
        if (metricSet != null) {
            return metricSet;
        }
        metricSet = new HashSet<>(16);

        //初始化一下
        Map<String,List<DIMappedRow>> allMapping = (Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping");
        // Metrics needed by formulas are gathered from both combine and special combine rows into
        // one set, so a metric named in both appears once.
        List<DIMappedRow> combMapping = allMapping.get("CombMapping");
        List<DIMappedRow> specialCombMapping = allMapping.get("SpecialCombMapping");
        // 取出公式需要的度量
        DIIntegrationUtil.addMetrics(scheme.p2, metricSet, combMapping);
        DIIntegrationUtil.addMetrics(scheme.p2, metricSet, specialCombMapping);

        return metricSet;
    }

    private Map<String,Object> getMappingMap(){
        if(mappingMap == null){
            // Built on first use from model, business model, scheme and app; later getters reuse
            // this map until clearAllMapping.
            mappingMap = new DIMappedBuilder().getAllMapping(model,busModel,scheme,app);
        }
        return mappingMap;
    }

    @Override
    public Map<String, List<String>> getDefMapping() {
        return (Map<String,List<String>>)getMappingMap().get("defMapping");
    }

    @Override
    public List<DIMappedRow> getCombineMapping() {
        // A missing or cleared CombMapping yields a new empty list instead of null, so callers can
        // still iterate after clearCombineMapping.
        return ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).get("CombMapping") == null ? new ArrayList<>(1) :
                ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).get("CombMapping") ;
    }

    @Override
    public List<DIMappedRow> getSpecialCombMapping() {
        return ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).get("SpecialCombMapping") == null ? new ArrayList<>(1) :
                ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).get("SpecialCombMapping") ;
    }

    @Override
    public Set<String> getAllSrcDim() {
        return (Set<String>)getMappingMap().get("allSrcDim");
    }

    @Override
    public Set<String> getAllTarDim() {
        return (Set<String>)getMappingMap().get("allTarDim");
    }

    @Override
    public Map<String, String> getSingleDimMapExtend() {
        return (Map<String, String>)getMappingMap().get("singleDimMapExtend");
    }

    @Override
    public Set<String> getTarDimFromComb() {
        return (Set<String>)getMappingMap().get("tarDimFromComb");
    }

    @Override
    public List<DIMappedRow> getSimpleMappingByKey(String key) {
        // Unlike the combine getters, returns null when the key is absent or was cleared.
        return (List<DIMappedRow>)((Map)getMappingMap().get("allMapping")).get(key);
    }

    @Override
    public Map<Integer,Object> getSimpleMappingIndexByKey(String key) {
        return (Map<Integer,Object>)((Map)getMappingMap().get("mappingIndex")).get(key);
    }

    @Override
    public Map<Long,String> getDimIndexByKey(String key) {
        return (Map<Long,String>)((Map)getMappingMap().get("dimIndex")).get(key);
    }


    /**
     * Sets the entry to null rather than removing it, and getCombineMapping then reports that as
     * an empty list.
     */
    @Override
    public void clearCombineMapping() {
        ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).put("CombMapping",null);
    }

    @Override
    public void clearSimpleMapping(String key) {
        ((Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping")).put(key,null);
    }

    @Override
    public void clearSimpleMapping() {
        // This also drops SpecialCombMapping: with keys CombMapping, SpecialCombMapping and X,
        // only CombMapping remains, and getSpecialCombMapping then returns an empty list.
        Map<String,List<DIMappedRow>> allMapping = (Map<String,List<DIMappedRow>>)getMappingMap().get("allMapping");
        // keep only the combine mapping
        allMapping.keySet().removeIf(key -> !"CombMapping".equals(key));
    }

    @Override
    public void clearAllMapping() {
        // The next mapping getter calls DIMappedBuilder again, while the cached metric set and
        // source product are kept.
        this.mappingMap = null;
    }

    @Override
    public IntegrateProductEnum getSrcProduct() {
        // Loads only issrc.number of the scheme and maps it to the enum; if the lookup yields
        // null, the load repeats on the next call.
        if (srcProduct == null) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(scheme.p1, "epdm_discheme", "issrc.number");
            srcProduct = IntegrateProductEnum.getEnumByNumber(dyn.getString("issrc.number"));
        }
        return srcProduct;
    }

    @Override
    public Class<? extends AbstractDIIntegrateService> getServiceClass() {
        return this.serviceClass;
    }

}
