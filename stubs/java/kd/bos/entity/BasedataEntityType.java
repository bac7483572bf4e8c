// Stand-in for the platform's base-data entity type (number and name fields).
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
        billNo = "number";
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
