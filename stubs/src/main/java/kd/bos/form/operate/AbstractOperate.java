// Stand-in for the host platform's type: an operation run on a form, with its options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
