// Stand-in for the base-services module's data-permission value: one member per dimension of the permission.
package kd.epm.epbs.common.cache.permset.bean;

public class DataPermValueItem {
    private final DataPermMemItem[] membs;

    public DataPermValueItem(DataPermMemItem... membs) {
        this.membs = membs;
    }

    public DataPermMemItem[] getMembs() {
        return membs;
    }
}
