// Stand-in for the base-services module's separators inside stored values.
package kd.epm.epbs.common.constant;

public class SystemSeparator {
    /** Separates the searched properties from the text in a fuzzy-search (ftlike) filter value. */
    public static final char S_SPLIT = '\u0001';
}
