// Stand-in for the host platform's type: fired after an operation ran, with its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's key, as the stand-in names the operation run. */
    public String getObjectId() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
