// Stand-in for the base-services result of a data-permission id check (all allowed, or the allowed ids).
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

public class PermCollectionResult {
    private final boolean all;
    private final Collection<Long> ids;

    public PermCollectionResult(boolean all, Collection<Long> ids) {
        this.all = all;
        this.ids = ids;
    }

    public boolean isAll() {
        return all;
    }

    public Collection<Long> getIds() {
        return ids;
    }
}
