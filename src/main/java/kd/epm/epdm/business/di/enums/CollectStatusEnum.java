/*
 * Status codes "0" to "3"; execute moves a record to COLLECTING, then to SUCCESS or FAIL.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 执行记录的归集状态（collectstatus）
 */
public enum CollectStatusEnum {
    LINEUP("0"),
    COLLECTING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String value;

    CollectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
