// Stand-in for the host platform's type: the result of an operation: success, the pks it did and refused, a message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
