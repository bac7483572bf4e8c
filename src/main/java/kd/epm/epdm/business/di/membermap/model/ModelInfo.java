/*
 * Mutable, serializable bean for a source range's source model: its id, type and base type, the
 * mapped field numbers and an optional multidimensional model. DIMemberMapHelper fills every field
 * except mdModel, which stays null unless a caller sets it.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.List;

/**
 * 成员映射源范围的源模型：类型、id、映射的字段
 */
public class ModelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String modeltype;
    /**
     * modelid is a primitive long and reads 0 when never set.
     */
    private long modelid;
    private String modelbasetype;
    private List<String> fields;
    private MDModel mdModel;

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public long getModelid() {
        return modelid;
    }

    public void setModelid(long modelid) {
        this.modelid = modelid;
    }

    public String getModelbasetype() {
        return modelbasetype;
    }

    public void setModelbasetype(String modelbasetype) {
        this.modelbasetype = modelbasetype;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public MDModel getMdModel() {
        return mdModel;
    }

    public void setMdModel(MDModel mdModel) {
        this.mdModel = mdModel;
    }
}
