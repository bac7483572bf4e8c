// Stand-in for the base-services module's grouping functions of a data query.
package kd.epm.epbs.common.enums;

public enum DataQueryGroupActionEnum {
    COUNT
}
