// Stand-in for the base-services module's dimension or field of a business model.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public interface IBaseBizModelDim extends IBean {

    MDDimTypeEnum getMdDimType();
}
