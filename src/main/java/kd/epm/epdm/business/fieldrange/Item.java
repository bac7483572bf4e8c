/*
 * Abstract base for a configurable field or dimension entry: it holds a code, a display name, a
 * required flag and a list of Range values. Jackson reads and writes it polymorphically by a type
 * name. Callers fill the values through setValue or setValList, then render them with
 * getValShowStr, which asks each Range for its display text. Subclasses supply getType and may
 * override openF7, which takes an ItemF7Param.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * desc: 字段
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        // Deserialization accepts four names for Dimension and two for Field, so several stored
        // type names map to one class.
        @JsonSubTypes.Type(name = "Dimension", value = Dimension.class),
        @JsonSubTypes.Type(name = "EmrDimension", value = Dimension.class),
        @JsonSubTypes.Type(name = "BcmDimension", value = Dimension.class),
        @JsonSubTypes.Type(name = "EbDimension", value = Dimension.class),
        @JsonSubTypes.Type(name = "Field", value = Field.class),
        @JsonSubTypes.Type(name = "EmrField", value = Field.class),
})
@JsonIgnoreProperties(value = {"type","valShowStr"})
public abstract class Item {
    private String number;
    private String name;
    //必录
    private boolean mustInput;
    //字段配置的值，包列表
    private List<Range> valList;

    // Neither constructor sets valList, so it stays null until setValList or setValue runs.
    public Item() {
    }

    public Item(String number, String name,boolean mustInput) {
        this.number = number;
        this.name = name;
        this.mustInput = mustInput;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<Range> getValList() {
        return valList;
    }

    public void setValList(List<Range> valList) {
        this.valList = valList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /**
     * @param needItemName 是否需要加上item s[xx]的格式
     * @return 字段显示内容 例如 s[xxx,xx]
     */
    public String getValShowStr(boolean needItemName){
        // Null and empty lists both render as an empty string, even when the item name was
        // requested.
        if(valList == null || valList.isEmpty()){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if(needItemName){
            sb.append(this.name).append('[');
        }
        // Example: name "s" with ranges showing "a" and "b" builds "s[a,b,", then the trailing
        // comma becomes "]", giving "s[a,b]"; without the name the result is "a,b".
        for (Range range : valList) {
            sb.append(range.getShowStr()).append(",");
        }
        if(sb.length() > 0){
            if(needItemName){
                sb.setCharAt(sb.length() - 1,']');
                return sb.toString();
            } else {
                return sb.substring(0,sb.length() - 1);
            }
        }
        return "";
    }

    public abstract String getType();

    /**
     * 设置Item选择器的值，只保留Range类型的值
     */
    public void setValue(Object allRangeVal) {
        // Any input replaces the old list: elements that are not Range are dropped, and null or
        // any other object leaves an empty, non-null list.
        List<Range> rangeList = new ArrayList<>(16);
        if (allRangeVal instanceof Iterable) {
            ((Iterable<?>) allRangeVal).forEach(rangeVal -> {
                if (rangeVal instanceof Range) {
                    rangeList.add((Range) rangeVal);
                }
            });
        } else if (allRangeVal instanceof Range) {
            rangeList.add((Range) allRangeVal);
        }
        this.setValList(rangeList);
    }

    // Does nothing by default.
    public void openF7(ItemF7Param f7Param, AbstractFormPlugin formPlugin) {
    }
}
