// Stand-in for the base-services member scope: a member (by id or number) with its range.
package kd.epm.epbs.business.model.member.bean;

import java.io.Serializable;

public class MemberScope implements Serializable {
    private final Long memberId;
    private final String number;
    private final int range;
    private final boolean member;

    private MemberScope(Long memberId, String number, int range, boolean member) {
        this.memberId = memberId;
        this.number = number;
        this.range = range;
        this.member = member;
    }

    public static MemberScope of(Long memberId, String number, int range, boolean member) {
        return new MemberScope(memberId, number, range, member);
    }

    public Long getMemberId() {
        return memberId;
    }

    public String getNumber() {
        return number;
    }

    public int getRange() {
        return range;
    }

    public boolean isMember() {
        return member;
    }
}
