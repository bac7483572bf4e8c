// Stand-in for the base-services module's bean base: id, number and name.
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.bean.IBean;

public abstract class AbstractBean implements IBean, Serializable {
    private final Long id;
    private final String number;
    private final LocaleString name;

    protected AbstractBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = new LocaleString(name);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public ILocaleString getName() {
        return name;
    }
}
