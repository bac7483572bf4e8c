// Stand-in for the base-services module's data permission of a permission set: the values it may write.
package kd.epm.epbs.common.cache.permset.bean;

import java.util.List;

public class DataPermTreeItem {
    private final List<DataPermValueItem> write;

    public DataPermTreeItem(List<DataPermValueItem> write) {
        this.write = write;
    }

    public List<DataPermValueItem> getWrite() {
        return write;
    }
}
