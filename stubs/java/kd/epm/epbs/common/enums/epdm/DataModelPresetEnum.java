// Stand-in for the base-services module's preset data models (epdm_dm ids of the preset tables and their entity models).
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPM_VOUCHER(1001L, "t_epm_voucher", 2001L, "epdm_voucher"),
    T_EPM_BALANCE(1002L, "t_epm_balance", 2002L, "epdm_balance"),
    T_EPM_CASHFLOW(1003L, "t_epm_cashflow", 2003L, "epdm_cashflow"),
    T_EPML_PERIOD(1004L, "t_epml_period", 0L, "");

    private final Long id;
    private final String number;
    private final Long refEntityId;
    private final String formId;

    DataModelPresetEnum(Long id, String number, Long refEntityId, String formId) {
        this.id = id;
        this.number = number;
        this.refEntityId = refEntityId;
        this.formId = formId;
    }

    /** The form listing the table's rows; "" when there is none. */
    public String getFormId() {
        return formId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** Id of the entity model built on the preset table; 0 when there is none. */
    public Long getRefEntityId() {
        return refEntityId;
    }

    public static DataModelPresetEnum getDataModelPreset(Long id) {
        for (DataModelPresetEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
