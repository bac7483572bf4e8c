/*
 * Serializable description of where one traced cell's value came from, turned into JSON text by
 * JSONUtils and stored in the trace field of an epdm_ditrace record. Every field is optional and
 * set through its own setter.
 */
package kd.epm.epdm.business.di.datatrace;

import java.io.Serializable;
import java.util.Date;

/**
 * 一个单元格的数据来源：m 值、f 来源类型、fi 来源行、fy 财年、pd 期间、mdi 模型、mi 操作人、ud 时间、si 方案、ei 执行 id
 */
public class DataTraceFrom implements Serializable {
    private static final long serialVersionUID = 1L;

    private String m;
    private String f;
    /**
     * fi and mi are primitive longs and read 0 when never set, while mdi, si and ei are Long and
     * read null.
     */
    private long fi;
    private String fy;
    private String pd;
    private Long mdi;
    private long mi;
    /**
     * ud keeps the reference given to setUd rather than a copy.
     */
    private Date ud;
    private Long si;
    private Long ei;

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public long getFi() {
        return fi;
    }

    public void setFi(long fi) {
        this.fi = fi;
    }

    public String getFy() {
        return fy;
    }

    public void setFy(String fy) {
        this.fy = fy;
    }

    public String getPd() {
        return pd;
    }

    public void setPd(String pd) {
        this.pd = pd;
    }

    public Long getMdi() {
        return mdi;
    }

    public void setMdi(Long mdi) {
        this.mdi = mdi;
    }

    public long getMi() {
        return mi;
    }

    public void setMi(long mi) {
        this.mi = mi;
    }

    public Date getUd() {
        return ud;
    }

    public void setUd(Date ud) {
        this.ud = ud;
    }

    public Long getSi() {
        return si;
    }

    public void setSi(Long si) {
        this.si = si;
    }

    public Long getEi() {
        return ei;
    }

    public void setEi(Long ei) {
        this.ei = ei;
    }
}
