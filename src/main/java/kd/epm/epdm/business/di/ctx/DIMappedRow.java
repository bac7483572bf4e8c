/*
 * Holds one immutable mapping rule: the member-mapping row id and dimension-mapping id it belongs
 * to, the source conditions a row must meet, the targets it writes, and a negate flag and weight
 * applied to the mapped value. Every field is set once in the constructor and the two lists are
 * kept exactly as passed in.
 */
package kd.epm.epdm.business.di.ctx;

import java.io.Serializable;
import java.util.List;

/**
 * 一条映射规则：id 为成员映射行 id，dimId 为维度映射 id
 */
public class DIMappedRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long dimId;
    private final List<DIMappedRowSrc> srcMappedRow;
    private final List<DIMappedRowTar> tarMappedRow;
    private final boolean negate;
    /**
     * weight is a boxed Double, so unlike negate it can be null when a rule carries no weight.
     */
    private final Double weight;

    public DIMappedRow(Long id, Long dimId, List<DIMappedRowSrc> srcMappedRow, List<DIMappedRowTar> tarMappedRow,
                       boolean negate, Double weight) {
        this.id = id;
        this.dimId = dimId;
        this.srcMappedRow = srcMappedRow;
        this.tarMappedRow = tarMappedRow;
        this.negate = negate;
        this.weight = weight;
    }

    public Long getId() {
        return id;
    }

    public Long getDimId() {
        return dimId;
    }

    public List<DIMappedRowSrc> getSrcMappedRow() {
        return srcMappedRow;
    }

    public List<DIMappedRowTar> getTarMappedRow() {
        return tarMappedRow;
    }

    public boolean isNegate() {
        return negate;
    }

    public Double getWeight() {
        return weight;
    }
}
