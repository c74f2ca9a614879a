/*
 * Tests the differential-pay dialog "cas_agentdiffpay" through the stub Host. Each test opens the
 * dialog with a currency of precision 2, a pay amount of 100, a paid amount of 700 and a chosen
 * agreed rate, then edits fields or clicks OK. Amounts are read back as plain strings, so each
 * assertion checks the scale as well as the value. The tests cover the first conversion, how edits
 * to the fee flag, paid amount and rate recompute one another, and what OK returns.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.FormView;
import stubs.host.Host;

class AgentPayDiffPayPluginTest {
    private Object usd;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // The host is reset and user 1 logged in before each test, so no records carry over
        // between tests; amtprecision 2 is why converted amounts come back with two decimals.
        usd = Host.add("bd_currency", "name", "美元", "amtprecision", 2).getPkValue();
    }

    private FormView open(int rate) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("cas_agentdiffpay");
        parameter.setCustomParam("dpcurrency", usd);
        parameter.setCustomParam("payamount", 100);
        parameter.setCustomParam("payamt", 700);
        parameter.setCustomParam("agreedrate", rate);
        parameter.setCustomParam("agreedquotation", "0");
        return Host.open(parameter, null);
    }

    private static String value(FormView view, String key) {
        // toPlainString keeps the scale, so "700.00" and "700" are different results here.
        return ((BigDecimal) view.getModel().getValue(key)).toPlainString();
    }

    @Test
    void theDialogConvertsThePayAmountAtTheAgreedRate() {
        FormView view = open(7);
        assertEquals("700.00", value(view, "dpamt"));
        assertEquals("0.00", value(view, "fee"));
        // A rate of 0 gives a dpamt of "0" with no scale, unlike the rounded "700.00" from 100 ×
        // 7.
        assertEquals("0", value(open(0), "dpamt"));
    }

    @Test
    void editsKeepAmountsAndRateInStep() {
        FormView view = open(7);
        view.edit("hasfee", true);
        view.edit("payamt", 710);
        // With the fee on, the fee is the paid amount less the converted amount: 710 - 700 =
        // 10.00.
        assertEquals("10.00", value(view, "fee"));
        view.edit("hasfee", false);
        // Turning the fee off zeroes it and puts the paid amount back to the converted 700.00.
        assertEquals("0", value(view, "fee"));
        assertEquals("700.00", value(view, "payamt"));
        view.edit("payamt", 750);
        assertEquals("750", value(view, "dpamt"));
        // With no fee, a new paid amount of 750 becomes dpamt, and the rate is derived as 750 /
        // 100 = 7.5 at ten decimals.
        assertEquals("7.5000000000", value(view, "agreedrate"));
        view.edit("agreedrate", 8);
        // A rate of 8 gives 100 × 8 = 800.00 for both the paid and the converted amount.
        assertEquals("800.00", value(view, "payamt"));
        assertEquals("800.00", value(view, "dpamt"));
    }

    @Test
    void okReturnsTheDifferenceUnlessTheFeeIsNegative() {
        FormView view = open(7);
        view.edit("hasfee", true);
        view.edit("payamt", 690);
        view.click("btnok");
        // A paid amount of 690 against 700 makes the fee -10, so OK shows a tip and leaves the
        // dialog open.
        assertEquals("tip:手续费不可为负数。", view.shown().get(view.shown().size() - 1));
        assertFalse(view.isClosed());
        view.edit("payamt", 705);
        view.click("btnok");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // 705 - 700 = 5.00 is returned as the fee, and the agreed quotation comes back as it was
        // passed in.
        assertEquals("5.00", ((BigDecimal) returned.get("fee")).toPlainString());
        assertEquals("0", returned.get("agreedquotation"));
        assertTrue(view.isClosed());
    }
}
