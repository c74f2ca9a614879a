// Stand-in for the host platform's type: a list is about to open one of its records (or a new one) in its form.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
