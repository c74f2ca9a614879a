/*
 * Handles masked display and encoded storage of amounts on the agent pay bill form. isEncodeAmount
 * tells whether masking is on, setEncodeField fills the display fields with masks, and
 * setEncodeAmount writes each row's amounts in encoded form through AgentPayBillHelper.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 代发单金额加密显示
 */
public class AgentPayBillPluginHelper {

    private static final String MASK = "****";

    /**
     * 是否加密显示金额
     */
    public static boolean isEncodeAmount(IDataModel model, IFormView view) {
        // Only a Boolean true in isencryption counts; null or any other value is false.
        return Boolean.TRUE.equals(model.getValue("isencryption"));
    }

    /**
     * 加密显示字段：the rows' masked amounts and masked payee account, set in init mode.
     */
    public static void setEncodeField(IDataModel model, IFormView view) {
        // The values are set between beginInit and endInit, and updateView then refreshes the
        // entry grid to show them.
        model.beginInit();
        for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
            for (String field : new String[]{"e_amount2", "e_localamt2", "encryptunmatchamount", "encryptmatchamount"}) {
                model.setValue(field, MASK, i);
            }
            Object account = model.getValue("payeeacctbank", i);
            // A null account is masked as an empty string, and numbers of eight characters or
            // fewer are shown as they are.
            model.setValue("encryptpayeeacctbank", AccountBankHelper.getBankNumberEncryptDisplay(account == null ? "" : account.toString()), i);
        }
        model.endInit();
        view.updateView("entry");
    }

    /**
     * 加密金额：each row with an amount gets its encoded amounts; isClear empties the plain ones.
     */
    public static void setEncodeAmount(IDataModel model, Boolean isClear) {
        for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
            BigDecimal amount = (BigDecimal) model.getValue("e_amount", i);
            // Rows with no amount are left untouched. A null local amount on a row that has an
            // amount encodes to null.
            if (amount == null) {
                continue;
            }
            model.setValue("e_encryptamount", AgentPayBillHelper.encodeAmount(amount), i);
            model.setValue("e_encryptlocalamt", AgentPayBillHelper.encodeAmount((BigDecimal) model.getValue("e_localamt", i)), i);
            // Clearing happens after encoding, so the encoded values are taken from the plain ones
            // before they are emptied.
            if (isClear) {
                model.setValue("e_amount", null, i);
                model.setValue("e_localamt", null, i);
            }
        }
    }
}
