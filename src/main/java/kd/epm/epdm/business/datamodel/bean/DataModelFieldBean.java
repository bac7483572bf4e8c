/*
 * Holds one data-model field as a serializable bean behind the IBean contract: the source field,
 * real field, plain name, database column type and data-model field type. Getters and setters are
 * simple pairs, except that the IBean number is served from the source field and the name is
 * wrapped in a LocaleString when read.
 */
package kd.epm.epdm.business.datamodel.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.DataModelFieldTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;

public class DataModelFieldBean implements IBean, Serializable {
    private static final long serialVersionUID = 6220794540558202228L;

    private Long id;
    private String srcField;
    private DbFieldDateTypeEnum dbFieldDateTypeEnum;
    private String name;
    private DataModelFieldTypeEnum dataModelFieldTypeEnum;
    private String field;

    public void setId(Long id) {
        this.id = id;
    }

    public void setDbFieldDateTypeEnum(DbFieldDateTypeEnum dbFieldDateTypeEnum) {
        this.dbFieldDateTypeEnum = dbFieldDateTypeEnum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataModelFieldTypeEnum getDataModelFieldTypeEnum() {
        return dataModelFieldTypeEnum;
    }

    public void setDataModelFieldTypeEnum(DataModelFieldTypeEnum dataModelFieldTypeEnum) {
        this.dataModelFieldTypeEnum = dataModelFieldTypeEnum;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return srcField;
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbFieldDateTypeEnum;
    }

    @Override
    public ILocaleString getName() {
        return new LocaleString(name);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }
}
