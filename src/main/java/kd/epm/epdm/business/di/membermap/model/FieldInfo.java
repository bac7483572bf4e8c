/*
 * Mutable, serializable description of one model field or dimension: its id, number, name and
 * type.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;

/**
 * 模型字段（维度）信息
 */
public class FieldInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;

    public FieldInfo() {
    }

    /**
     * Sets only number and name, leaving id and type null.
     */
    public FieldInfo(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public void setType(String type) {
        this.type = type;
    }
}
