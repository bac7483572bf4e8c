// Stand-in for the base-services module's error codes of other applications' open APIs.
package kd.epm.epbs.common.openapi;

public class AppOpenApiError {

    /** Whether a failed call's own message may be shown to the user: not for an unexpected (system) error. */
    public static boolean showErrorMsg(String errorCode) {
        return errorCode != null && !errorCode.trim().isEmpty() && !"500".equals(errorCode.trim());
    }
}
