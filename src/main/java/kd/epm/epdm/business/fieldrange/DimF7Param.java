/*
 * Parameter bean for opening a dimension member picker. It adds the dimension number, the members
 * already chosen and whether input is required to the item picker parameters. It holds no logic
 * and checks nothing, so selectedValues may be null.
 */
package kd.epm.epdm.business.fieldrange;

import java.util.List;

public class DimF7Param extends ItemF7Param{

    /** 维度Number */
    private String dimNumber;

    /** 已选值成员 */
    private List<Range> selectedValues;

    /**是否必录*/
    private boolean mustInput;

    public List<Range> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(List<Range> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
