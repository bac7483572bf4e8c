/*
 * Holds one source dimension of a dimension mapping: its srcbyfrom value, dimension type,
 * dimension number and a seq.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 维度映射的源维度
 */
public class DIDimMappingSrcBO {
    private String srcbyfrom;
    private String srcdimtype;
    private String srcdimensionnum;
    /**
     * seq is a primitive long and reads as 0 if never set.
     */
    private long seq;

    public String getSrcbyfrom() {
        return srcbyfrom;
    }

    public void setSrcbyfrom(String srcbyfrom) {
        this.srcbyfrom = srcbyfrom;
    }

    public String getSrcdimtype() {
        return srcdimtype;
    }

    public void setSrcdimtype(String srcdimtype) {
        this.srcdimtype = srcdimtype;
    }

    public String getSrcdimensionnum() {
        return srcdimensionnum;
    }

    public void setSrcdimensionnum(String srcdimensionnum) {
        this.srcdimensionnum = srcdimensionnum;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
