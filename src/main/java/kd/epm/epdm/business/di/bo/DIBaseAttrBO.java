/*
 * Holds one base attribute of an integration scheme as a plain mutable bean: number, name,
 * entitynumber, issys, creator and creation time, with no checks on any value.
 */
package kd.epm.epdm.business.di.bo;

import java.util.Date;

/**
 * 方案基础属性（源字段）
 */
public class DIBaseAttrBO {
    private String number;
    private String name;
    private String entitynumber;
    private boolean issys;
    /**
     * creator is a primitive long, so a creator that was never set reads as 0 rather than null.
     */
    private long creator;
    /**
     * The Date is stored and returned by reference, so a caller that changes it also changes this
     * bean.
     */
    private Date createtime;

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

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public boolean isIssys() {
        return issys;
    }

    public void setIssys(boolean issys) {
        this.issys = issys;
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
}
