/*
 * Holds one default member of a target dimension, as the id tagmemb plus a number, a name and a
 * seq.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 目标维度的默认成员
 */
public class DIDimMappingTarDefBO {
    /**
     * A primitive long, so a member id that was never set reads as 0 rather than null.
     */
    private long tagmemb;
    private String targetmemnum;
    private String tagmemname;
    private long seq;

    public long getTagmemb() {
        return tagmemb;
    }

    public void setTagmemb(long tagmemb) {
        this.tagmemb = tagmemb;
    }

    public String getTargetmemnum() {
        return targetmemnum;
    }

    public void setTargetmemnum(String targetmemnum) {
        this.targetmemnum = targetmemnum;
    }

    public String getTagmemname() {
        return tagmemname;
    }

    public void setTagmemname(String tagmemname) {
        this.tagmemname = tagmemname;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
