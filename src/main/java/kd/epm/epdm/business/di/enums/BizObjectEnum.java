/*
 * Maps each business object to the lower-case code stored in epdm_etl_task.bizobject; getValue
 * returns that stored code.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 取数业务对象（epdm_etl_task.bizobject）
 */
public enum BizObjectEnum {
    BILL_ENTITY("billentity"),
    GENERAL_VOUCHER("voucher"),
    SUBJECT_BALANCE("balance"),
    CASH_FLOW("cashflow"),
    GENERAL_AGING("aging"),
    FA_ASSET_VALUE_CHANGE("assetchange");

    private final String value;

    BizObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
