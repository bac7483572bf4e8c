// Stand-in for the platform's bill entity type.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    protected String billNo = "billno";

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
