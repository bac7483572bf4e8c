// Stand-in for the base-services module's preset data-model catalogs (iscx_catalog) under the EPM root catalog.
package kd.epm.epbs.common.enums.epdm;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;

public enum CataLogPresetEnum {
    SOURCE(7686577343970153151L, "SOURCE"),
    TARGET(7686577343970153152L, "TARGET"),
    COMMON(7686577343970153153L, "COMMON"),
    EPM_THEME(7686577343970153154L, "EPM_THEME"),
    EPM_CM(7686577343970153155L, "EPM_CM"),
    EPM_BGMD(7686577343970153156L, "EPM_BGMD"),
    EPM_RPT(7686577343970153158L, "EPM_RPT");

    private static final String ROOT = "INDUSTRY/EPM_759F7B55";
    private final Long id;
    private final String number;

    CataLogPresetEnum(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getLongNumber() {
        return ROOT + "/" + number;
    }

    /** Leaves out the catalogs kept from users: that of the ETL mid-table models. */
    public static QFilter hideCatalogFilter() {
        return new QFilter("id", "!=", EPDMConstant.ETL_CATALOG_ID);
    }
}
