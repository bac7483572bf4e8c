// Stand-in for the base-services module's dimension or field of a business model, with its origin and data type.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public interface IBizModelDim extends IBaseBizModelDim {

    /** Whether the dimension comes from the business domain (not added by the model). */
    boolean isFromDomain();

    BizModelErDataTypeEnum getDataType();
}
