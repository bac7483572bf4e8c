// Stand-in for the base-services bean of one field of a union business model.
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class UnionBizModelField implements Serializable {
    private final Long dataModelId;
    private final String number;
    private final LocaleString name;
    private String dbDataType;
    private int fieldSize;
    private Boolean mustInput;
    private boolean unique;

    public UnionBizModelField(Long dataModelId, String number, LocaleString name) {
        this.dataModelId = dataModelId;
        this.number = number;
        this.name = name;
    }

    public void setDbDataType(String dbDataType) {
        this.dbDataType = dbDataType;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
