/*
 * Unchecked, so integration code can reject bad parameters without declaring throws.
 */
package kd.epm.epdm.business.di.exception;

/**
 * 集成参数不合法
 */
public class InValidateParamIntegrateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InValidateParamIntegrateException(String message) {
        super(message);
    }
}
