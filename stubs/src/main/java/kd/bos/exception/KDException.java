// Stand-in for the host platform's KDException: a runtime error that carries an ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode(null, message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage() == null || args.length == 0 ? errorCode.getMessage()
            : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
