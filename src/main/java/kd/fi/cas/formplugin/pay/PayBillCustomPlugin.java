/*
 * Supplies AbstractCustomPlugin with the 付款单 entity cas_paybill, its entry table entry and the
 * control field crosstrantype, and does nothing when that field changes.
 */
package kd.fi.cas.formplugin.pay;

/**
 * 付款单扩展字段显隐：controlled by the cross-border trade type.
 */
public class PayBillCustomPlugin extends AbstractCustomPlugin {

    @Override
    public String getEntryName() {
        return "entry";
    }

    @Override
    public String getEntityName() {
        return "cas_paybill";
    }

    @Override
    public String getControlFeild() {
        return "crosstrantype";
    }

    @Override
    public void changedAction() {
    }
}
