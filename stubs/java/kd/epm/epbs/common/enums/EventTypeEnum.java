// Stand-in for the base-services module's data-trace event types.
package kd.epm.epbs.common.enums;

public enum EventTypeEnum {
    I2
}
