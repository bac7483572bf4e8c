/*
 * Holds one member mapping row: source values mapped to target values, with order, weight,
 * calculate, level and dseq, plus an id, a creator and a creation time.
 */
package kd.epm.epdm.business.di.bo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 成员映射行（源值组合到目标值组合）
 */
public class DIMembMappingBO {
    private long id;
    /**
     * DIMappedBuilder orders stored epdm_dimembmapping records by fields of these same names,
     * order and then dseq, when it builds rules.
     */
    private int order;
    /**
     * A primitive double, so an unset weight reads as 0.0. DIMappedBuilder, by contrast, uses 1.0
     * when a stored record has no weight.
     */
    private double weight;
    /**
     * In DIMappedBuilder, a stored record whose calculate equals 2 produces a negated rule.
     */
    private int calculate;
    private int level;
    private int dseq;
    private long creator;
    private Date createtime;
    /**
     * Both lists start empty. The getters return the live lists, and the setters replace them
     * whole, so passing null makes the getter return null.
     */
    private List<DIMembMappingValueBO> sourceValue = new ArrayList<>();
    private List<DIMembMappingValueBO> targetValue = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getCalculate() {
        return calculate;
    }

    public void setCalculate(int calculate) {
        this.calculate = calculate;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public List<DIMembMappingValueBO> getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(List<DIMembMappingValueBO> sourceValue) {
        this.sourceValue = sourceValue;
    }

    public List<DIMembMappingValueBO> getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(List<DIMembMappingValueBO> targetValue) {
        this.targetValue = targetValue;
    }
}
