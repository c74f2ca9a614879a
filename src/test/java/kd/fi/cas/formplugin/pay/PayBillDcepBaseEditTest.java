/*
 * Tests the digital-currency parts of the pay bill form. Under a DCEP settlement type, the
 * business type decides whether the institution code and name show on the payer or the payee side.
 * The business type combo offers three wallet types, and the payer account must be an
 * electronic-payment one. Under a BANK settlement type the institution panels stay hidden and the
 * business type is cleared.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillDcepBaseEditTest {
    private static final String WALLETUP = PayBusinessTypeEnum.WALLETUP.getValue();
    private static final String WALLETESSAY = PayBusinessTypeEnum.WALLETESSAY.getValue();
    private static final String WALLETTRANSFER = PayBusinessTypeEnum.WALLETTRANSFER.getValue();
    private Object dcep;
    private Object bank;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // One settlement type flagged DCEP and one flagged BANK, so the same bill can be compared
        // under each.
        dcep = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.DCEP.getValue()).getPkValue();
        bank = Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue();
    }

    /**
     * Reads the text of a label control.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void theInstitutionShowsOnTheSideItsBusinessTypeUses() {
        FormView up = Host.load("cas_paybill", Host.add("cas_paybill", "settletype", dcep, "businesstype", WALLETUP,
                "institutioncode", "C1", "institutionname", "N1").getPkValue());
        // WALLETUP shows the institution on the payer side. The payee labels are empty strings,
        // not null.
        assertTrue(up.isVisible("flex_payer_oncode"));
        assertFalse(up.isVisible("flex_payee_onname"));
        assertEquals(Arrays.asList("C1", "N1", "", ""), Arrays.asList(label(up, "payeroncode"), label(up, "payeronname"),
                label(up, "payeeoncode"), label(up, "payeeonname")));
        // The flow image URL contains the business type value.
        assertTrue(((Image) up.getControl("flowimage")).getUrl().contains(WALLETUP));

        // Switching to WALLETESSAY clears institutioncode and moves the panel to the payee side.
        up.edit("businesstype", WALLETESSAY);
        assertNull(up.getModel().getValue("institutioncode"));
        assertFalse(up.isVisible("flex_payer_oncode"));
        assertTrue(up.isVisible("flex_payee_oncode"));

        // Under BANK settlement, neither side's institution panel shows, even with WALLETUP set.
        FormView plain = Host.load("cas_paybill", Host.add("cas_paybill", "settletype", bank, "businesstype", WALLETUP).getPkValue());
        assertFalse(plain.isVisible("flex_payer_oncode"));
        assertFalse(plain.isVisible("flex_payee_oncode"));
    }

    @Test
    void aDigitalSettlementOffersTheWalletTypesAndKeepsOnlyAnEPaymentAccount() {
        DynamicObject org = Host.add("bos_org", "name", "总公司");
        DynamicObject icbc = Host.add("bd_finorginfo", "name", "工商银行");
        Object ordinary = Host.add("bd_accountbanks", "bankaccountnumber", "6222020012", "iselecpayment", "0", "bank", icbc.getPkValue()).getPkValue();
        Object wallet = Host.add("bd_accountbanks", "bankaccountnumber", "0001", "iselecpayment", "1").getPkValue();
        FormView view = Host.open("cas_paybill");
        view.edit("billtype", Host.add("bos_billtype", "billformid", "cas_paybill").getPkValue());
        view.edit("org", org.getPkValue());
        view.edit("settletype", dcep);
        // Choosing DCEP defaults the business type to WALLETTRANSFER and offers the three wallet
        // types in this order.
        assertEquals(WALLETTRANSFER, view.getModel().getValue("businesstype"));
        assertEquals(Arrays.asList(WALLETUP, WALLETESSAY, WALLETTRANSFER), ((ComboEdit) view.getControl("businesstype")).getComboItems()
                .stream().map(item -> item.getValue()).collect(Collectors.toList()));

        // An account with iselecpayment "1" is accepted as payer account.
        view.edit("payeracctbank", wallet);
        assertEquals(wallet, ((DynamicObject) view.getModel().getValue("payeracctbank")).getPkValue());
        view.edit("payerbank", icbc.getPkValue());
        // An account with iselecpayment "0" is rejected, and the payer bank chosen before is
        // cleared with it. The org display still shows the org name, and the payer bank number
        // label is empty.
        view.edit("payeracctbank", ordinary);
        assertNull(view.getModel().getValue("payeracctbank"));
        assertNull(view.getModel().getValue("payerbank"));
        assertEquals("总公司", view.getModel().getValue("orgv"));
        assertEquals("", label(view, "payerbanknumv"));

        // Leaving DCEP clears the business type.
        view.edit("settletype", bank);
        assertEquals(null, view.getModel().getValue("businesstype"));
    }
}
