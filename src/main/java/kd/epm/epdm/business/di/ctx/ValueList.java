/*
 * Collects output items in insertion order; isEmpty checks the same list that getValueList hands
 * out, so clearing that list through the getter also empties this object.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 待输出的值
 */
public class ValueList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<IValueItem> valueList = new ArrayList<>();

    public boolean isEmpty() {
        return valueList.isEmpty();
    }

    /** 返回内部列表本身，调用方可直接清空 */
    public List<IValueItem> getValueList() {
        return valueList;
    }

    public void addValue(IValueItem item) {
        valueList.add(item);
    }
}
