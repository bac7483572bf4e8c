// Stand-in for the base-services module's permission set that covers a business object for the current user.
package kd.epm.epbs.common.cache.permset.bean;

public class MatchPermSetItem {
    private final Long permSetId;
    private final String bizNum;

    public MatchPermSetItem(Long permSetId, String number, String bizNum) {
        this.permSetId = permSetId;
        this.bizNum = bizNum;
    }

    public Long getPermSetId() {
        return permSetId;
    }

    public String getBizNum() {
        return bizNum;
    }
}
