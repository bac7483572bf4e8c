// Stand-in for the base-services module's bean with id, number and name.
package kd.epm.epbs.common.bean;

import kd.bos.dataentity.entity.ILocaleString;

public interface IBean {

    Long getId();

    String getNumber();

    ILocaleString getName();

    default String getNameString() {
        return getName() == null ? null : getName().getLocaleValue();
    }
}
