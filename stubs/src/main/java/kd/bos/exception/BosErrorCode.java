// Stand-in for the host platform's type: the platform's error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("system error");
}
