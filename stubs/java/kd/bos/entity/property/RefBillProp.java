// Stand-in for the platform's bill reference property.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {

    public String getBillEntityId() {
        return baseEntityId;
    }
}
