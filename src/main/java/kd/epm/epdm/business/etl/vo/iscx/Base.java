/*
 * Defines the JSON fields shared by every iscx resource (id, number, name, remark, source app and
 * step) plus two computed properties. Each subclass passes a CatalogEnum to the constructor. That
 * value is left out of the JSON, but DataFlow.sort reads its step to order nodes, so it must be
 * non-null for any node placed in a data flow.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * iscx资源的公共属性：请求、数据流、节点、通知
 */
public abstract class Base {

    @JsonIgnore
    private final CatalogEnum catalogType;

    @JsonProperty("id")
    private String id;

    @JsonProperty("number")
    private String number;

    @JsonProperty("name")
    private String name;

    @JsonProperty("remark")
    private String remark;

    @JsonProperty("source_app")
    private String sourceApp;

    /**
     * Serialized as 0 when never set, and separate from the catalog step that node ordering uses.
     */
    @JsonProperty("step")
    private int step;

    protected Base(CatalogEnum catalogType) {
        this.catalogType = catalogType;
    }

    public CatalogEnum getCatalogType() {
        return catalogType;
    }

    /**
     * 采集任务在iscx中的资源分类（ETL分类）
     */
    @JsonProperty("catalog")
    public Long getCatalog() {
        return EPDMConstant.ETL_CATALOG_ID;
    }

    /**
     * 节点类型，同一分类下的不同节点（如字段映射、脚本映射）以此区分
     */
    @JsonProperty("node_type")
    public String getNodeClassType() {
        // Uses the runtime class name, so renaming a subclass changes this value; for example, a
        // Manual node emits "Manual".
        return getClass().getSimpleName();
    }

    public void setId(String id) {
        this.id = id;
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
