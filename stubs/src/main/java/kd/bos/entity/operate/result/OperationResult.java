// Stand-in for the host platform's type: the outcome of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
