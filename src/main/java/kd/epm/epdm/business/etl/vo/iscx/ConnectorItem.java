/*
 * Describes one connector that a data flow uses, serialized with Jackson. Its number is what the
 * $src/$tar values of DataFlow's connector setting point at, and ref and type identify the linked
 * database connection.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 数据流引用的连接器：src 或 tar
 */
public class ConnectorItem {

    @JsonProperty("number")
    private String number;

    @JsonProperty("name")
    private String name;

    /**
     * 数据库链接id
     */
    @JsonProperty("ref")
    private String ref;

    /**
     * 连接器类型（链接的dum_link编码）
     */
    @JsonProperty("type")
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public void setType(String type) {
        this.type = type;
    }
}
