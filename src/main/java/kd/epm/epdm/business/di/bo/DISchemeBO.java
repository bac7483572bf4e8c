/*
 * Gathers everything needed to save one integration scheme: header settings, the import model,
 * base attributes, dimension mappings, member mappings grouped under string keys, and scheme
 * parameters. It is a plain mutable bean. Every collection starts empty and can be swapped by its
 * setter, and the getters return the live objects, so callers may also fill them in place.
 * importModel alone starts as null.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 集成方案，由取数任务生成并由 DISaveConfigService 保存
 */
public class DISchemeBO {
    /**
     * model and busModel are primitive longs, so an id that was never set reads as 0 rather than
     * null.
     */
    private long model;
    private long busModel;
    private String app;
    private String number;
    private String name;
    /**
     * These values are kept as raw strings; nothing here checks them against allowed codes.
     */
    private String istarg;
    private String datasrctype;
    private String targtype;
    private String singlemetric;
    private String textfield;
    /**
     * All three flags default to false when not set.
     */
    private boolean specialmappingable;
    private boolean startodefault;
    private boolean calculate;
    /**
     * creator reads as 0 if never set. createtime is stored by reference, so changing that Date
     * object later also changes this bean.
     */
    private long creator;
    private Date createtime;
    private String extendstable;
    private String database;
    /**
     * Null until setImportModel is called, so readers must handle a missing import model.
     */
    private DIImportModelBO importModel;
    /**
     * Each list keeps the order in which items are added and does not check for duplicates.
     */
    private List<DIBaseAttrBO> baseAttrList = new ArrayList<>();
    private List<DIDimMappingBO> dimMappingList = new ArrayList<>();
    /**
     * A HashMap gives no key order, so iterating the member mappings follows no particular key
     * sequence. A key with no entry yields null from get rather than an empty list.
     */
    private Map<String, List<DIMembMappingBO>> membMappingMap = new HashMap<>();
    private List<DISchemeParamBO> paramList = new ArrayList<>();

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getBusModel() {
        return busModel;
    }

    public void setBusModel(long busModel) {
        this.busModel = busModel;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIstarg() {
        return istarg;
    }

    public void setIstarg(String istarg) {
        this.istarg = istarg;
    }

    public String getDatasrctype() {
        return datasrctype;
    }

    public void setDatasrctype(String datasrctype) {
        this.datasrctype = datasrctype;
    }

    public String getTargtype() {
        return targtype;
    }

    public void setTargtype(String targtype) {
        this.targtype = targtype;
    }

    public String getSinglemetric() {
        return singlemetric;
    }

    public void setSinglemetric(String singlemetric) {
        this.singlemetric = singlemetric;
    }

    public String getTextfield() {
        return textfield;
    }

    public void setTextfield(String textfield) {
        this.textfield = textfield;
    }

    public boolean isSpecialmappingable() {
        return specialmappingable;
    }

    public void setSpecialmappingable(boolean specialmappingable) {
        this.specialmappingable = specialmappingable;
    }

    public boolean isStartodefault() {
        return startodefault;
    }

    public void setStartodefault(boolean startodefault) {
        this.startodefault = startodefault;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getExtendstable() {
        return extendstable;
    }

    public void setExtendstable(String extendstable) {
        this.extendstable = extendstable;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public DIImportModelBO getImportModel() {
        return importModel;
    }

    public void setImportModel(DIImportModelBO importModel) {
        this.importModel = importModel;
    }

    public List<DIBaseAttrBO> getBaseAttrList() {
        return baseAttrList;
    }

    public void setBaseAttrList(List<DIBaseAttrBO> baseAttrList) {
        // Like every setter here, this replaces the held object whole, and passing null makes the
        // matching getter return null.
        this.baseAttrList = baseAttrList;
    }

    public List<DIDimMappingBO> getDimMappingList() {
        return dimMappingList;
    }

    public void setDimMappingList(List<DIDimMappingBO> dimMappingList) {
        this.dimMappingList = dimMappingList;
    }

    public Map<String, List<DIMembMappingBO>> getMembMappingMap() {
        return membMappingMap;
    }

    public void setMembMappingMap(Map<String, List<DIMembMappingBO>> membMappingMap) {
        // Replaces the whole map. Member lists added earlier through the old map are not carried
        // over.
        this.membMappingMap = membMappingMap;
    }

    public List<DISchemeParamBO> getParamList() {
        return paramList;
    }

    public void setParamList(List<DISchemeParamBO> paramList) {
        this.paramList = paramList;
    }
}
