/*
 * Fills the entry_paymentchannel combo with the payment channels the payer account supports.
 */
package kd.fi.cas.formplugin.payapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.cas.enums.PaymentChannelEnum;

/**
 * 付款渠道
 */
public class PaymentChannelHelper {

    /**
     * 付款渠道选项：the channels the payer account allows (online bank, bank-enterprise link), and the counter.
     */
    public static void initPaymentChannel(int rowIndex, DynamicObject settleType, DynamicObject payerAcct, IFormView view) {
        // Options are added in a fixed order: 网银 if isopenbank is set, then 银企直连 if
        // issetbankinterface is set, then 柜台. 柜台 is always added, so the list is never empty, and
        // with a null payer account it is the only option.
        List<ComboItem> items = new ArrayList<>();
        if (payerAcct != null && payerAcct.getBoolean("isopenbank")) {
            items.add(new ComboItem(new LocaleString("网银"), PaymentChannelEnum.ONLINEBANK.getValue()));
        }
        if (payerAcct != null && payerAcct.getBoolean("issetbankinterface")) {
            items.add(new ComboItem(new LocaleString("银企直连"), PaymentChannelEnum.BEI.getValue()));
        }
        items.add(new ComboItem(new LocaleString("柜台"), PaymentChannelEnum.COUNTER.getValue()));
        ComboEdit combo = view.getControl("entry_paymentchannel");
        // The built list replaces the items the combo had before.
        combo.setComboItems(items);
    }
}
