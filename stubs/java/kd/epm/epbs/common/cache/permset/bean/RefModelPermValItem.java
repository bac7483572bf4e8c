// Stand-in for the base-services module's permission item on a referenced data model: hidden fields and a row filter.
package kd.epm.epbs.common.cache.permset.bean;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RefModelPermValItem {
    private final Map<Long, String> fields;
    private final QFilter qf;

    /** fields: the hidden fields by field id; qf: the rows allowed, or null. */
    public RefModelPermValItem(Map<Long, String> fields, QFilter qf) {
        this.fields = fields;
        this.qf = qf;
    }

    public Map<Long, String> getFields() {
        return fields;
    }

    public QFilter getQf() {
        return qf;
    }
}
