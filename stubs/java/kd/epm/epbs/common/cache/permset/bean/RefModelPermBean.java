// Stand-in for the base-services module's permission of the current user on a data model: visible fields and rows.
package kd.epm.epbs.common.cache.permset.bean;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RefModelPermBean {
    private final Map<String, Object> hiddenFields;
    private final QFilter qFilter;

    public RefModelPermBean(Map<String, Object> hiddenFields, QFilter qFilter) {
        this.hiddenFields = hiddenFields;
        this.qFilter = qFilter;
    }

    /** The fields left to the user by field key; null when no permission restricts them. */
    public Map<String, Object> getHiddenFields() {
        return hiddenFields;
    }

    /** The rows allowed; null when unrestricted. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
