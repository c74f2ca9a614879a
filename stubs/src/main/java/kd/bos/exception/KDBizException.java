// Stand-in for the host platform's type: a business error; the host shows its message and stops what raised it.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
