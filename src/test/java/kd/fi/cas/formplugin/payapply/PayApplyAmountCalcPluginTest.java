/*
 * Checks how the pay application form fills its pay-info rows. Choosing a payer account depends on
 * the pay org and settlement type. The account then fills the row's currency, bank and payment
 * channel. A foreign pay currency pulls the org's exchange rate table, and amounts are converted
 * through the rate and the quote direction. `apply` prepares the org and bank settlement type that
 * most steps need first. `setUp` stores two currencies with two-decimal precision, a bank, a
 * bank-type and a cash-type settlement, one usable online account and one closed account.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PayApplyAmountCalcPluginTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject icbc;
    private Object bankSettle;
    private Object cashSettle;
    private DynamicObject online;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币", "amtprecision", 2);
        usd = Host.add("bd_currency", "name", "美元", "amtprecision", 2);
        icbc = Host.add("bd_finorginfo", "name", "工商银行");
        bankSettle = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.COLLECT.getValue()).getPkValue();
        cashSettle = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.MONEY.getValue()).getPkValue();
        online = Host.add("bd_accountbanks", "name", "网银户", "acctstatus", "normal", "bank", icbc.getPkValue(), "isopenbank", true,
                "defaultcurrency", usd.getPkValue(), "currency", new Object[]{usd.getPkValue(), cny.getPkValue()});
        Host.add("bd_accountbanks", "name", "已销户", "acctstatus", "closed");
    }

    /**
     * Reduces picker results to primary keys so lists can be compared with assertEquals.
     */
    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Opens a fresh application and sets the two fields the payer account picker needs: pay org
     * and, on row 0, the bank settlement type.
     */
    private FormView apply() {
        FormView view = Host.open("cas_payapplybill");
        view.edit("payorg", org.getPkValue());
        view.edit("entry_settlementtype", bankSettle, 0);
        return view;
    }

    @Test
    void thePayerAccountPickerNeedsTheOrgAndSettlementAndFillsTheRow() {
        FormView empty = Host.open("cas_payapplybill");
        // Without org and settlement type the picker offers nothing and leaves the tip naming both
        // fields.
        assertTrue(empty.f7("entry_payeraccbank", 0).isEmpty());
        assertEquals(Collections.singletonList("tip:请先填写付款组织、结算方式"), empty.shown());

        FormView view = apply();
        // The closed account is left out; only the normal-status online account is offered.
        assertEquals(Collections.singletonList(online.getPkValue()), pks(view.f7("entry_payeraccbank", 0)));
        // Opening the picker also leaves KEY_PAYACCTCLOSEACTION in the page cache as "0".
        assertEquals("0", view.getPageCache().get("KEY_PAYACCTCLOSEACTION"));
        // Picking the account copies its default currency (USD) and bank onto row 0; because
        // isopenbank is true the channel becomes online bank.
        view.edit("entry_payeraccbank", online.getPkValue(), 0);
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getModel().getValue("entry_paycurrency", 0)).getPkValue());
        assertEquals(icbc.getPkValue(), ((DynamicObject) view.getModel().getValue("entry_payerbank", 0)).getPkValue());
        assertEquals(PaymentChannelEnum.ONLINEBANK.getValue(), view.getModel().getValue("entry_paymentchannel", 0));
        // The pay currency picker is limited to the account's currencies; both USD and CNY come
        // back, in the order asserted here.
        assertEquals(Arrays.asList(cny.getPkValue(), usd.getPkValue()), pks(view.f7("entry_paycurrency", 0)));

        // Clearing the account empties the fields it filled. The pay currency picker then returns
        // nothing, and its tip is the last one shown.
        view.edit("entry_payeraccbank", null, 0);
        assertNull(view.getModel().getValue("entry_payerbank", 0));
        assertNull(view.getModel().getValue("entry_paymentchannel", 0));
        assertTrue(view.f7("entry_paycurrency", 0).isEmpty());
        assertEquals("tip:请先选择付款账号", view.shown().get(view.shown().size() - 1));

        view.edit("entry_settlementtype", cashSettle, 0);
        assertTrue(view.f7("entry_payeraccbank", 0).isEmpty());
        // After switching row 0 to cash settlement the picker is empty. Adding an account whose
        // settlementtype lists the cash type makes it appear, so the picker queries afresh each
        // time.
        DynamicObject cashAccount = Host.add("bd_accountbanks", "name", "现金户", "acctstatus", "normal", "settlementtype", new Object[]{cashSettle});
        assertEquals(Collections.singletonList(cashAccount.getPkValue()), pks(view.f7("entry_payeraccbank", 0)));
    }

    @Test
    void aForeignPayCurrencyTakesTheOrgsRatesAndConvertsTheAmount() {
        DynamicObject rates = Host.add("bd_exratetable", "name", "基准汇率表");
        // The org's cash management setup names the rate table that a foreign pay currency row
        // takes.
        Host.add("cas_cashmgtinit", "org", org.getPkValue(), "exratetable", rates.getPkValue());
        FormView view = apply();
        // The payee currency is CNY and the row's pay currency is USD, so the row is marked as
        // different currency and gets the table and a rate date.
        view.edit("payeecurrency", cny.getPkValue());
        view.edit("entry_paycurrency", usd.getPkValue(), 0);
        assertTrue((Boolean) view.getModel().getValue("entry_isdiffcur", 0));
        assertEquals(rates.getPkValue(), ((DynamicObject) view.getModel().getValue("entry_exratetable", 0)).getPkValue());
        assertNotNull(view.getModel().getValue("entry_exratedate", 0));

        view.edit("entry_payeeamount", 700, 0);
        // With the default quotation, 700 payee amount at rate 7 gives 700 × 7 = 4900.00.
        view.edit("entry_exchangerate", 7, 0);
        assertEquals(new BigDecimal("4900.00"), view.getModel().getValue("entry_payamount", 0));
        // Quotation "1" divides instead: 700 / 7 = 100.00, and the header payamount follows the
        // single row.
        view.edit("entry_quotation", "1", 0);
        assertEquals(new BigDecimal("100.00"), view.getModel().getValue("entry_payamount", 0));
        assertEquals(new BigDecimal("100.00"), view.getModel().getValue("payamount"));

        // Making the pay currency equal the payee currency clears the different-currency flag and
        // the rate table.
        view.edit("entry_paycurrency", cny.getPkValue(), 0);
        assertFalse((Boolean) view.getModel().getValue("entry_isdiffcur", 0));
        assertNull(view.getModel().getValue("entry_exratetable", 0));
        // With no pay currency, editing the rate leaves the pay amount null instead of computing
        // one.
        view.edit("entry_paycurrency", null, 0);
        view.edit("entry_exchangerate", 8, 0);
        assertNull(view.getModel().getValue("entry_payamount", 0));
    }

    @Test
    void anotherPayeeDropsTheDrafts() {
        FormView view = apply();
        view.edit("entry_draftbill", new Object[]{Host.add("cdm_draftbillf7", "name", "票据1", "currency", cny.getPkValue()).getPkValue()}, 0);
        // Changing the payee name on row 0 empties the draft bills picked on that row.
        view.edit("entry_payeename", "供应商乙", 0);
        assertTrue(view.getModel().getEntryEntity("cas_payinfo").get(0).getDynamicObjectCollection("entry_draftbill").isEmpty());
    }
}
