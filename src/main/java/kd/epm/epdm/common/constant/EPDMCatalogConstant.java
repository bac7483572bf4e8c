/*
 * Holds the long number of the EPM root catalog as a single string constant; the class cannot be
 * instantiated.
 */
package kd.epm.epdm.common.constant;

/**
 * 数据模型目录常量
 */
public class EPDMCatalogConstant {

    /** EPM根目录长编码 */
    public static final String EPM_ROOT_CATALOG_LONG_NUMBER = "INDUSTRY/EPM_759F7B55";

    private EPDMCatalogConstant() {
    }
}
