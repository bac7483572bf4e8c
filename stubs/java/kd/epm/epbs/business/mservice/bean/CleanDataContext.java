// Stand-in for the base-services context of a data clearing: model, business model, member scopes by dimension, filter.
package kd.epm.epbs.business.mservice.bean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.member.bean.MemberScope;

public class CleanDataContext {
    private final Long modelId;
    private final Long bizModelId;
    private QFilter qFilter;
    private final Map<String, List<MemberScope>> dimMemScopes = new HashMap<>();
    private final Map<String, List<MemberScope>> cleanDimMemScopes = new HashMap<>();
    private final Set<String> ignoreDimFields = new HashSet<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public CleanDataContext(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    /** Condition on fields that are no dimensions (extension fields). */
    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The members to clear, by dimension number. */
    public Map<String, List<MemberScope>> getDimMemScopes() {
        return dimMemScopes;
    }

    public Map<String, List<MemberScope>> getCleanDimMemScopes() {
        return cleanDimMemScopes;
    }

    public Set<String> getIgnoreDimFields() {
        return ignoreDimFields;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
