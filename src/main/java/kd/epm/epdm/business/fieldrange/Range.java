/*
 * Abstract value or range held by an Item, read and written by Jackson under the type name
 * MemberRange or FieldRange, with an integer scope shared by both.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * desc: 值/范围
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "MemberRange", value = MemberRange.class),
        @JsonSubTypes.Type(name = "FieldRange", value = FieldRange.class)
})
@JsonIgnoreProperties(value = {"showStr"})
public abstract class Range implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 所属域
     */
    private int scope;

    // Package-private, so only code in this package, such as Item.getValShowStr, can ask for the
    // display text; the JSON ignore list keeps it out of serialized data.
    abstract String getShowStr();

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
