// Stand-in for the platform's base runtime exception: the message of an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code.getMessage();
        return msg != null && args.length > 0 && msg.contains("%") ? String.format(msg, args) : msg;
    }
}
