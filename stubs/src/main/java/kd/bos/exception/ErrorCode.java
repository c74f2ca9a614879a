// Stand-in for the host platform's type: a kind of error, with its message.
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
