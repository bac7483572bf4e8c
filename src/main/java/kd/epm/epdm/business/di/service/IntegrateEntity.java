/*
 * Holds one integration request: model, business model and scheme as id/code pairs, the app and
 * batch number, plus per-dimension member ranges and custom parameters. Callers fill the ranges
 * and parameters after construction through the maps the getters return.
 */
package kd.epm.epdm.business.di.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * 一次集成请求：模型、业务模型、方案（p2 为方案编码），各维度的范围成员、批次号和自定义参数
 */
public class IntegrateEntity {
    private final Pair<Long, String> model;
    private final Pair<Long, String> busModel;
    /**
     * Not final, unlike the other identity fields, so setScheme can replace it after construction.
     */
    private Pair<Long, String> scheme;
    private final String app;
    private final String batNo;
    /**
     * The range maps are final and created empty here, so a getter never returns null and callers
     * add entries straight into these maps.
     */
    private final Map<String, List<String>> year = new HashMap<>(4);
    private final Map<String, List<String>> period = new HashMap<>(4);
    private final Map<String, List<String>> org = new HashMap<>(4);
    private final Map<String, List<String>> otherTarDim = new HashMap<>(4);
    /**
     * Free-form parameters; EtlTaskMsService stores the dynamic task parameters here under
     * "dyParamValues".
     */
    private final Map<String, Object> customParams = new HashMap<>(8);

    public IntegrateEntity(Pair<Long, String> model, Pair<Long, String> busModel, Pair<Long, String> scheme, String app, String batNo) {
        this.model = model;
        this.busModel = busModel;
        this.scheme = scheme;
        this.app = app;
        this.batNo = batNo;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getBusModel() {
        return busModel;
    }

    public Pair<Long, String> getScheme() {
        return scheme;
    }

    public void setScheme(Pair<Long, String> scheme) {
        this.scheme = scheme;
    }

    public String getApp() {
        return app;
    }

    public String getBatNo() {
        return batNo;
    }

    /** 以下各维度范围的键为维度编码，返回内部表本身 */
    public Map<String, List<String>> getYear() {
        return year;
    }

    public Map<String, List<String>> getPeriod() {
        return period;
    }

    public Map<String, List<String>> getOrg() {
        return org;
    }

    public Map<String, List<String>> getOtherTarDim() {
        return otherTarDim;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
