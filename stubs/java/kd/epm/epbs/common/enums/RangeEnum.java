// Stand-in for the base-services module's member ranges (a member only, ...), by index.
package kd.epm.epbs.common.enums;

public enum RangeEnum {
    ONLY(10);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
