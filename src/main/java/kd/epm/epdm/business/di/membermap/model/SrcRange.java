/*
 * Holds one source range of a member map as a serializable bean: identity and tree position (id,
 * number, localized name, parent), the owning member map, preset and folder flags, label, tree
 * text, type, the source field string, model, version and version group. Apart from plain field
 * access, the only logic is in the three getters that read through the nested source-model object
 * and fall back to null or 0 when it is unset.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class SrcRange implements Serializable {
    /**
     * 基本信息
     */
    private long id;
    private String number;
    private ILocaleString name;
    private long parent;
    /**
     * 成员映射信息
     */
    private long membermap;
    /**
     * Exposed through getIspreset/setIspreset rather than the usual isX form, so frameworks that
     * map by bean names see the property as "ispreset".
     */
    private boolean ispreset;
    private String label;
    /**
     * 成员映射源方案信息
     */
    private ModelInfo srcmodel;
    /**
     * 对应台账树形结构 member tree
     */
    private String text;
    /**
     * 成员映射类型
     */
    private String type;
    private boolean isfolder;
    /**
     * 源模型的维度字段，多个用逗号分割
     */
    private String srcFields;
    private long model;
    private int version;
    private long versionGroup;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public long getMembermap() {
        return membermap;
    }

    public void setMembermap(long membermap) {
        this.membermap = membermap;
    }

    public boolean getIspreset() {
        return ispreset;
    }

    public void setIspreset(boolean ispreset) {
        this.ispreset = ispreset;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSrcmodeltype() {
        // Returns null when no source model is set.
        return null != srcmodel ? srcmodel.getModeltype() : null;
    }

    public long getSrcmodelId() {
        // Returns 0 when no source model is set, so callers see the same result as for a model
        // whose id is 0.
        return null != srcmodel ? srcmodel.getModelid() : 0;
    }

    public List<String> getSrcfield() {
        // Returns the source model's field list, or null without a source model; this is not
        // derived from srcFields.
        return null != srcmodel ? srcmodel.getFields() : null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ModelInfo getSrcmodel() {
        return srcmodel;
    }

    public void setSrcmodel(ModelInfo srcmodel) {
        this.srcmodel = srcmodel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsfolder() {
        return isfolder;
    }

    public void setIsfolder(boolean isfolder) {
        this.isfolder = isfolder;
    }

    public String getSrcFields() {
        return srcFields;
    }

    public void setSrcFields(String srcFields) {
        this.srcFields = srcFields;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getVersionGroup() {
        return versionGroup;
    }

    public void setVersionGroup(long versionGroup) {
        this.versionGroup = versionGroup;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }
}
