// Stand-in for the host platform's type: an operation run on a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
