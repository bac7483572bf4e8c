// Stand-in for the base-services module's kinds of data permission.
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    READ_WRITE,
    ONLY_READ,
    WRITE,
    MANAGE
}
