/*
 * Tests the payee info dialog opened from a pay bill. setUp adds a cash-kind settlement type and a
 * pay bill type. payBill opens a bill using them, and payeeDialog opens the dialog with that bill
 * as its parent, which is where the dialog finds the settlement type. A cash settlement swaps the
 * bank-account fields for a cash-account picker, and choosing a payee fills a default cash
 * account.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class CashPayeeInfoEditTest {
    private DynamicObject cash;
    private DynamicObject payBillType;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // The MONEY enum value in settlementtype is what marks this settlement type as cash.
        cash = Host.add("bd_settlementtype", "name", "现金", "settlementtype", SettleMentTypeEnum.MONEY.getValue());
        payBillType = Host.add("bos_billtype", "name", "付款单", "billformid", "cas_paybill");
    }

    private FormView payBill(Object settleType) {
        FormView bill = Host.open("cas_paybill");
        bill.edit("billtype", payBillType.getPkValue());
        // settleType is written straight into the field, either a settlement-type key or any other
        // value a test passes.
        bill.edit("settletype", settleType);
        return bill;
    }

    private static FormView payeeDialog(FormView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_payeeinfo");
        // The parent view given here is the bill whose settlement type the dialog reads.
        return Host.open(parameter, parent);
    }

    @Test
    void aCashPayeeChoosesACashAccountInsteadOfABankAccount() {
        FormView dialog = payeeDialog(payBill(cash.getPkValue()));
        assertTrue(dialog.isVisible("payeeacctcashf7"));
        assertFalse(dialog.isVisible("payeebanknum"));
        assertFalse(dialog.isVisible("payeebankname"));
        // payeeaccformid names the entity that the account picker points at.
        assertEquals("cas_accountcash", dialog.getModel().getValue("payeeaccformid"));

        // A settlement type without the cash kind keeps the picker hidden, and so does a parent
        // that is not a pay bill.
        Object bank = Host.add("bd_settlementtype", "name", "电汇").getPkValue();
        assertFalse(payeeDialog(payBill(bank)).isVisible("payeeacctcashf7"));
        assertFalse(payeeDialog(Host.open("cas_bankstatement")).isVisible("payeeacctcashf7"));
    }

    @Test
    void aNewPayeeBringsItsDefaultCashAccount() {
        DynamicObject payee = Host.add("bos_org", "name", "分公司");
        // Both accounts are open, enabled and in status C. 001 is picked although it was added
        // after 002, so the lower number wins, not the insertion order.
        Host.add("cas_accountcash", "number", "002", "org", payee.getPkValue(), "closestatus", "0", "enable", "1", "status", "C");
        DynamicObject first = Host.add("cas_accountcash", "number", "001", "org", payee.getPkValue(), "closestatus", "0",
                "enable", "1", "status", "C");
        FormView dialog = payeeDialog(payBill(cash.getPkValue()));
        dialog.edit("payee", payee.getPkValue());
        assertEquals(first.getPkValue(), ((DynamicObject) dialog.getModel().getValue("payeeacctcashf7")).getPkValue());
        // Choosing a payee fills the picker and the plain payeeacctcash field with the same key.
        assertEquals(first.getPkValue(), dialog.getModel().getValue("payeeacctcash"));

        DynamicObject other = Host.add("cas_accountcash", "number", "003");
        // Editing the picker by hand copies its key into payeeacctcash.
        dialog.edit("payeeacctcashf7", other.getPkValue());
        assertEquals(other.getPkValue(), dialog.getModel().getValue("payeeacctcash"));

        // A payee with no cash accounts clears both fields.
        dialog.edit("payee", Host.add("bos_org", "name", "无账户").getPkValue());
        assertNull(dialog.getModel().getValue("payeeacctcashf7"));
        assertNull(dialog.getModel().getValue("payeeacctcash"));
    }
}
