/*
 * Holds one scheme parameter as a name and its default value, both plain strings with no checks.
 */
package kd.epm.epdm.business.di.bo;

/**
 * 方案参数
 */
public class DISchemeParamBO {
    private String paramname;
    private String defaultvalue;

    public String getParamname() {
        return paramname;
    }

    public void setParamname(String paramname) {
        this.paramname = paramname;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }
}
