// Stand-in for the host platform's type: an operation run on a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
