// Stand-in for the host platform's type: the options of an operation run from code.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
