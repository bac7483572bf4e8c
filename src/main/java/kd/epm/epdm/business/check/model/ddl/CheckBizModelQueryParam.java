/*
 * Gathers the settings of one reconciliation model query. Its collections start empty and the
 * getters return them live, so callers add to them in place. The two setters instead copy whatever
 * they are given.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * 对账模型查询参数，分页默认为全部行
 */
public class CheckBizModelQueryParam implements Serializable {

    private final long sceneId;
    private final CheckMainModelTypeEnum modelType;
    /**
     * Iterates in the order the keys were added.
     */
    private Set<String> selectFieldKeys = new LinkedHashSet<>(16);
    private List<QFilter> filters = new ArrayList<>(16);
    /**
     * Final, so group and sum fields change only through their getters.
     */
    private final List<String> groupFields = new ArrayList<>(4);
    /**
     * A HashSet, so sum fields have no fixed order and duplicates collapse.
     */
    private final Set<String> sumFields = new HashSet<>(4);
    /**
     * Stays null when no ordering is set.
     */
    private String orderBy;
    /** 小于等于0不限制 */
    private int top;
    private final BizDataModelRequest.Pager paper = new BizDataModelRequest.Pager();

    public CheckBizModelQueryParam(long sceneId, CheckMainModelTypeEnum modelType) {
        this.sceneId = sceneId;
        this.modelType = modelType;
    }

    public long getSceneId() {
        return sceneId;
    }

    public CheckMainModelTypeEnum getModelType() {
        return modelType;
    }

    public Set<String> getSelectFieldKeys() {
        return selectFieldKeys;
    }

    public void setSelectFieldKeys(Set<String> selectFieldKeys) {
        // Later changes to the caller's set do not reach this query; null resets it to an empty
        // set.
        this.selectFieldKeys = selectFieldKeys == null ? new LinkedHashSet<>(16) : new LinkedHashSet<>(selectFieldKeys);
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        // Follows the same rule as select keys: the list is copied, and null becomes an empty
        // list.
        this.filters = filters == null ? new ArrayList<>(16) : new ArrayList<>(filters);
    }

    public List<String> getGroupFields() {
        return groupFields;
    }

    public Set<String> getSumFields() {
        return sumFields;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public BizDataModelRequest.Pager getPaper() {
        return paper;
    }
}
