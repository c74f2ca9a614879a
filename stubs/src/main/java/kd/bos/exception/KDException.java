// Stand-in for the host platform's type: a system error with its cause.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
