/*
 * Decides whether a source value meets a rule's source condition; a null value list never matches.
 */
package kd.epm.epdm.business.di.ctx;

/**
 * 源值与映射规则源条件的比较
 */
public class DICompare {

    private DICompare() {
    }

    /** 源值等于规则的某个源值时匹配 */
    public static boolean isMatch(DIMappedRowSrc src, String v) {
        return src.getValue() != null && src.getValue().contains(v);
    }
}
