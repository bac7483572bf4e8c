/*
 * Describes one dimension mapping of a scheme: ordered source dimensions mapped onto target
 * dimensions, with a mapping type, priority, sequence, creator and creation time. The source and
 * target lists are final and start empty, so callers fill them through their getters rather than
 * replacing them.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 维度映射：源维度列表到目标维度列表
 */
public class DIDimMappingBO {
    /** 源维度来自方案的基础属性 */
    public static final String TAGBYFROM_OTHER = "other";
    /** 目标维度来自目标模型 */
    public static final String TAGBYFROM_CQ = "cq";

    private String number;
    private String name;
    /**
     * Kept as a raw string; nothing here checks it against a known set of codes.
     */
    private String mappedtype;
    private long creator;
    private Date createtime;
    /**
     * priority and sequence are ints that default to 0 when never set.
     */
    private int priority;
    private int sequence;
    /**
     * Never null and never replaced. getSrcList and getTarList return these live lists, so
     * anything added through them becomes part of this mapping.
     */
    private final List<DIDimMappingSrcBO> srcList = new ArrayList<>();
    private final List<DIDimMappingTarBO> tarList = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMappedtype() {
        return mappedtype;
    }

    public void setMappedtype(String mappedtype) {
        this.mappedtype = mappedtype;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public List<DIDimMappingSrcBO> getSrcList() {
        return srcList;
    }

    public List<DIDimMappingTarBO> getTarList() {
        return tarList;
    }
}
