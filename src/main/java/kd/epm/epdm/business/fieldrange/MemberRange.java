/*
 * Represents one member picked in a member selector as a Range subtype, which Jackson tags with
 * the type name MemberRange. It keeps the member's id, number and name plus a selection type. The
 * display text prefers the name. isMember separates a plain member from the other selection types.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.epbs.f7.member.ISelectRange;

/**
 * desc: 维度成员范围（成员选择控件选中的成员及其范围）
 */
@JsonTypeName("MemberRange")
public class MemberRange extends Range implements ISelectRange {
    private static final long serialVersionUID = 1L;

    private Long memberId;
    private String memberNumber;
    private String memberName;
    /** 选中项的类型，0（默认）为成员本身 */
    private int type;

    /**
     * The public no-argument constructor lets Jackson create the object before filling it through
     * the setters.
     */
    public MemberRange() {
        super();
    }

    /** 名称，无名称时为编码 */
    @Override
    String getShowStr() {
        return StringUtils.isNotEmpty(memberName) ? memberName : memberNumber;
    }

    /**
     * Ignored by Jackson, so this derived flag is not written as a JSON property next to type.
     */
    @JsonIgnore
    public boolean isMember() {
        return type == 0;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
