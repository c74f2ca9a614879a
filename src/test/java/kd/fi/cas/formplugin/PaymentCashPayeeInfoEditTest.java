/*
 * Checks how the payment bill form shows and clears payee bank details for a cash payee. setUp
 * stores a cash-settled bill whose payee type is bos_org, with an account number, bank name and
 * account bank filled in; each test loads it.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PaymentCashPayeeInfoEditTest {
    private Object cash;
    private Object bank;
    private Object payBill;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        cash = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.MONEY.getValue()).getPkValue();
        bank = Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue();
        Object payBillType = Host.add("bos_billtype", "billformid", "cas_paybill").getPkValue();
        payBill = Host.add("cas_paybill", "billtype", payBillType, "settletype", cash, "payeetype", "bos_org", "payee", 7L,
                "payeebanknum", "6222", "payeebankname", "工行", "payeeacctbank", 9L).getPkValue();
    }

    @Test
    void aCashPayeeHasNoBankName() {
        FormView view = Host.load("cas_paybill", payBill);
        // With cash settlement and an org payee, the bank name field and its label are hidden;
        // switching to a supplier payee shows the field again.
        assertFalse(view.isVisible("payeebanknamev"));
        assertFalse(view.isVisible("payeebanknamelb"));
        view.edit("payeetype", "bd_supplier");
        assertTrue(view.isVisible("payeebanknamev"));
    }

    @Test
    void switchingBetweenCashAndBankClearsTheCashPayeesAccount() {
        FormView view = Host.load("cas_paybill", payBill);
        // Switching to another settlement type of the same cash kind keeps the account number.
        view.edit("settletype", Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.MONEY.getValue()).getPkValue());
        assertEquals("6222", view.getModel().getValue("payeebanknum"));

        ((Label) view.getControl("payeebanknumv")).setText("6222");
        // Moving from cash to BANK empties the label and clears the account number, bank name and
        // account bank.
        view.edit("settletype", bank);
        assertEquals("", ((Label) view.getControl("payeebanknumv")).getText());
        assertNull(view.getModel().getValue("payeebanknum"));
        assertNull(view.getModel().getValue("payeebankname"));
        assertNull(view.getModel().getValue("payeeacctbank"));
    }
}
