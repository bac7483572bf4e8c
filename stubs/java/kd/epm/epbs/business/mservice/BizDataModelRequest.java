// Stand-in for the base-services query request on a business model's data (or, in BizTableRequest, a table).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizDataModelRequest implements Serializable {
    private Long modelId;
    private Long bizModelId;
    private List<SelectField> selects = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private List<QFilter> having = new ArrayList<>();
    private String group;
    private String orderBy;
    private Pager pager = new Pager();
    private int top;
    private boolean countOnly;
    private boolean allFields;

    public BizDataModelRequest() {
    }

    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** The business model of the request, from the model cache; null when unknown. */
    public BizModelBean getBizModel() {
        return modelId == null ? null : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects == null ? new ArrayList<>() : selects;
    }

    public void addSelectField(SelectField field) {
        selects.add(field);
    }

    /** With no field list and all = true, every column of the target is selected. */
    public void buildSelectField(Collection<String> fields, boolean all) {
        if (fields != null) {
            fields.forEach(f -> selects.add(new SelectField(f, f)));
        }
        allFields = fields == null && all;
    }

    public boolean isAllFields() {
        return allFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public List<QFilter> getHaving() {
        return having;
    }

    public void setHaving(List<QFilter> having) {
        this.having = having == null ? new ArrayList<>() : having;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager == null ? new Pager() : pager;
    }

    public int getTop() {
        return top;
    }

    /** At most this many rows (0 = no limit). */
    public void setTop(int top) {
        this.top = top;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public void setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
    }

    public static class SelectField implements Serializable {
        private final String field;
        private final String alias;
        private String func;

        public SelectField(String field, String alias) {
            this(field, alias, null);
        }

        public SelectField(String field, String alias, String func) {
            this.field = field;
            this.alias = alias;
            this.func = func;
        }

        public String getField() {
            return field;
        }

        public String getAlias() {
            return alias;
        }

        public String getFunc() {
            return func;
        }

        /** An aggregate (sum, max, count ...) applied to the field. */
        public void setFunc(String func) {
            this.func = func;
        }
    }

    /** Page of the result: currPage from 1; all rows by default. */
    public static class Pager implements Serializable {
        private int currPage = 1;
        private int pageSize = Integer.MAX_VALUE;

        public int getCurrPage() {
            return currPage;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }
}
