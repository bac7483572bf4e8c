/*
 * Holds one target dimension of a dimension mapping, identified both by the id tagdimension and by
 * the number tagdimensionnum. It also holds its tagbyfrom value, dimension type, seq and a list of
 * default members.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度映射的目标维度
 */
public class DIDimMappingTarBO {
    private String tagbyfrom;
    private String tagdimtype;
    /**
     * A primitive long, so a target dimension id that was never set reads as 0.
     */
    private long tagdimension;
    private String tagdimensionnum;
    private long seq;
    /**
     * Starts as an empty list but is not final. setDimMappingTarDefList replaces it whole, and
     * passing null makes the getter return null.
     */
    private List<DIDimMappingTarDefBO> dimMappingTarDefList = new ArrayList<>();

    public String getTagbyfrom() {
        return tagbyfrom;
    }

    public void setTagbyfrom(String tagbyfrom) {
        this.tagbyfrom = tagbyfrom;
    }

    public String getTagdimtype() {
        return tagdimtype;
    }

    public void setTagdimtype(String tagdimtype) {
        this.tagdimtype = tagdimtype;
    }

    public long getTagdimension() {
        return tagdimension;
    }

    public void setTagdimension(long tagdimension) {
        this.tagdimension = tagdimension;
    }

    public String getTagdimensionnum() {
        return tagdimensionnum;
    }

    public void setTagdimensionnum(String tagdimensionnum) {
        this.tagdimensionnum = tagdimensionnum;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public List<DIDimMappingTarDefBO> getDimMappingTarDefList() {
        return dimMappingTarDefList;
    }

    public void setDimMappingTarDefList(List<DIDimMappingTarDefBO> dimMappingTarDefList) {
        this.dimMappingTarDefList = dimMappingTarDefList;
    }
}
