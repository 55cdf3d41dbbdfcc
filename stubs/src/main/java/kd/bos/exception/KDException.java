// Stand-in for the host platform's exception: an error code and the arguments of its message.
package kd.bos.exception;

/**
 * The message is the code's pattern formatted with the arguments, or the raw pattern when no
 * arguments are given or formatting throws.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    static String format(ErrorCode errorCode, Object... args) {
        if (errorCode == null) {
            return null;
        }
        String message = errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
