// Stand-in for the base-services module's member in a data-permission value (e.g. a scheme, an org).
package kd.epm.epbs.common.cache.permset.bean;

public class DataPermMemItem {
    private final Long memId;

    public DataPermMemItem(Long memId) {
        this.memId = memId;
    }

    public Long getMemId() {
        return memId;
    }
}
