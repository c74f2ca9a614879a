/*
 * Checks the dialog that lets a user pick one letter of credit for a pay bill. `setUp` stores a
 * pay bill and three credits. Each credit matches the bill's org, bank and currency, but they
 * differ in amount or beneficiary, so exactly one passes the picker's filter. The dialog receives
 * the bill id as the custom parameter payBillId, fills its header from that bill, and on confirm
 * returns the bill id and the chosen credit's number before closing.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillSelectCreditEditTest {
    /**
     * Primary key of the pay bill; `open` passes it to the dialog, and `confirm` must hand it
     * back.
     */
    private Object payBill;
    private DynamicObject usd;
    /**
     * The only credit expected in the picker: same org, bank and currency, beneficiary equal to
     * the payee name, amount 1000 not below the pay amount 800.
     */
    private DynamicObject fits;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        DynamicObject org = Host.add("bos_org", "name", "总公司");
        DynamicObject bank = Host.add("bd_finorginfo", "name", "中国银行");
        usd = Host.add("bd_currency", "name", "美元");
        payBill = Host.add("cas_paybill", "org", org.getPkValue(), "payerbank", bank.getPkValue(), "dpcurrency", usd.getPkValue(),
                "actpayamt", 800, "payeetype", "bd_supplier", "payeename", "供应商甲").getPkValue();
        fits = Host.add("lc_lettercredit", "billno", "LC001", "org", org.getPkValue(), "bank", bank.getPkValue(),
                "currency", usd.getPkValue(), "amount", 1000, "beneficiary", "供应商甲");
        // LC002 matches everything but its amount, 500, is below the bill's actpayamt of 800, so
        // the picker drops it.
        Host.add("lc_lettercredit", "billno", "LC002", "org", org.getPkValue(), "bank", bank.getPkValue(),
                "currency", usd.getPkValue(), "amount", 500, "beneficiary", "供应商甲");
        // LC003 has enough amount but a different beneficiary from the bill's payee name, so the
        // picker drops it.
        Host.add("lc_lettercredit", "billno", "LC003", "org", org.getPkValue(), "bank", bank.getPkValue(),
                "currency", usd.getPkValue(), "amount", 1000, "beneficiary", "供应商乙");
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_paybillselectcredit");
        parameter.setCustomParam("payBillId", payBill);
        return Host.open(parameter, null);
    }

    @Test
    void theDialogShowsThePayAmountAndOffersFittingCredits() {
        FormView view = open();
        assertEquals(0, new BigDecimal(800).compareTo((BigDecimal) view.getModel().getValue("payamt")));
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals("信用证合计金额：", view.getModel().getValue("textfield"));
        assertEquals("付款处理合计金额：", view.getModel().getValue("textfield1"));
        assertEquals(Collections.singletonList(fits.getPkValue()),
                view.f7("lettercredit", 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The credit picker is the first form the view shows and allows a single selection only.
        assertFalse(((ListShowParameter) view.shownForms().get(0)).isMultiSelect());

        view.edit("lettercredit", fits.getPkValue());
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) view.getModel().getValue("creditamt")));
        // Clearing the credit sets creditamt to zero, not to null, so the comparison with
        // BigDecimal.ZERO holds.
        view.edit("lettercredit", null);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("creditamt")));
    }

    @Test
    void confirmReturnsTheChosenCredit() {
        FormView view = open();
        // Confirming with no credit chosen only shows a tip; the dialog stays open and returns
        // nothing until a credit is set.
        view.operate("confirm");
        assertEquals(Collections.singletonList("tip:请选择信用证后确定。"), view.shown());
        view.edit("lettercredit", fits.getPkValue());
        view.operate("confirm");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(payBill, returned.get("paybillid"));
        assertEquals("LC001", returned.get("lcBillNo"));
        assertTrue(view.isClosed());
    }
}
