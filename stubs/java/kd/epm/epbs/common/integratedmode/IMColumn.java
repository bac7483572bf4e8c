// Stand-in for the base-services module's column of an integrated-model query result.
package kd.epm.epbs.common.integratedmode;

public class IMColumn {
    private final String code;
    private final String name;

    public IMColumn(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }

    public String getName() { return name; }
}
