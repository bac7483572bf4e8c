// Stand-in for the base-services module's operation type, as written to the operation log.
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public interface IOperationTypeInfo {

    String getNumber();

    MultiLangEnumBridge getName();
}
