// Stand-in for the base-services module's application types; the app numbers emr, bcm and eb follow the services
// the code routes to per app.
package kd.epm.epbs.common.enums;

import kd.bos.dataentity.entity.LocaleString;

public enum AppTypeEnum {
    EMR("emr", "Management reports"),
    CM("bcm", "Consolidation"),
    BGMD("eb", "Budget"),
    RPT("rpt", "Reports"),
    EPDM("epdm", "Data management"),
    EPML("epml", "Data integration");

    private final String appNum;
    private final String desc;

    AppTypeEnum(String appNum, String desc) {
        this.appNum = appNum;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getDesc() {
        return desc;
    }

    public LocaleString getDescWithLocale() {
        return new LocaleString(desc);
    }

    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum e : values()) {
            if (e.appNum.equalsIgnoreCase(appNum)) {
                return e;
            }
        }
        return null;
    }
}
