/*
 * Drives the failed-payment repay conversion from agent-pay bills and checks both its refusals and
 * the bill it builds. Every source bill is numbered DF1 with a supplier payee, and refusal returns
 * the business exception's message. The conversion needs exactly one bill with entries that has
 * been sent back. Each row must have failed both on the bill and on the bank agent-pay record tied
 * to it.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import stubs.host.FormView;
import stubs.host.Host;

class AgentRepayConvertPluginTest {
    private static final String PAID = BillStatusEnum.PAY.getValue();

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    /**
     * Encodes a whole amount the way the stored entry amounts are held.
     */
    private static String code(int amount) {
        return AgentPayBillHelper.encodeAmount(new BigDecimal(amount));
    }

    /**
     * billno is fixed at DF1, so every refusal message starts with it.
     */
    private static DynamicObject bill(String status, boolean repulsed, Object[][] rows) {
        return Host.add("cas_agentpaybill", "billno", "DF1", "billstatus", status, "isrepulsed", repulsed, "payeetype", "bd_supplier", "entry", rows);
    }

    private static String refusal(Object... pks) {
        return assertThrows(KDBizException.class, () -> Host.convert("cas_agentpay_repay", pks)).getMessage();
    }

    @Test
    void onlyOneRepulsedPaidBillWithFailedRowsIsRepaid() {
        Object[][] failed = {{"payeename", "甲", "e_encryptamount", code(10)}};
        // Two bills at once are refused before any per-bill check.
        assertEquals("失败重付仅支持对单张单据处理，请修改选择范围。",
                refusal(bill(PAID, true, failed).getPkValue(), bill(PAID, true, failed).getPkValue()));
        // A bill with no entries is refused with its number.
        assertEquals("DF1：不存在分录。", refusal(bill(PAID, true, new Object[0][]).getPkValue()));
        // A bill that was not sent back is refused once per row, with rows numbered from 1 and the
        // lines joined by CRLF.
        assertEquals("DF1：分录第1行：不存在交易失败的分录或已经进行过失败重付或者没有被打回。\r\nDF1：分录第2行：不存在交易失败的分录或已经进行过失败重付或者没有被打回。",
                refusal(bill(PAID, false, new Object[][]{{"payeename", "甲"}, {"payeename", "乙"}}).getPkValue()));
    }

    @Test
    void theFailedRowsAreRepaidWithPlainAmountsWhenTheBankSaysSo() {
        // Rows 1 and 3 are unsuccessful and carry encoded amounts; row 2 succeeded and must be
        // left out.
        DynamicObject source = bill(PAID, true, new Object[][]{
                {"payeename", "甲", "e_encryptamount", code(10), "e_encryptlocalamt", code(70)},
                {"payeename", "乙", "e_issuccess", true},
                {"payeename", "丙", "e_encryptamount", code(5), "e_encryptlocalamt", code(35)}});
        List<Object> rows = source.getDynamicObjectCollection("entry").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // This bank record marks row 1 as failed (TF) but row 3 as succeeded (TS), so row 3 blocks
        // the repay and the message names YH1.
        Host.add("bei_bankagentpay", "billno", "YH1", "billstatus", "T", "sourcebillid", source.getPkValue(), "entrys", new Object[][]{
                {"sourceentryid", rows.get(0), "status", "TF"}, {"sourceentryid", rows.get(2), "status", "TS"}});
        assertEquals("DF1：分录第3行：分录是否成功=否，且对应的银行代发单（YH1）分录状态是交易失败，才允许发起失败重付。如果对应银行代发分录状态为交易成功，请通过点击“更多”->“同步银行单据状态。",
                refusal(source.getPkValue()));

        // A second bank record, with a create time and both rows failed, lets the conversion go
        // through.
        Host.add("bei_bankagentpay", "billno", "YH2", "billstatus", "T", "sourcebillid", source.getPkValue(), "createtime",
                new java.util.Date(), "entrys", new Object[][]{{"sourceentryid", rows.get(0), "status", "TF"}, {"sourceentryid", rows.get(2), "status", "TF"}});
        FormView target = Host.convert("cas_agentpay_repay", source.getPkValue()).get(0);
        DynamicObject repaid = target.getModel().getDataEntity();
        assertEquals("bd_supplier", repaid.get("payeetype"));
        assertEquals(Arrays.asList("甲", "丙"), repaid.getDynamicObjectCollection("entry").stream().map(r -> r.get("payeename")).collect(Collectors.toList()));
        // The totals are the decoded row amounts: payamount is 10 + 5 = 15 and localamt is 70 + 35
        // = 105; compareTo ignores scale.
        assertEquals(0, new BigDecimal(15).compareTo(repaid.getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal(105).compareTo(repaid.getBigDecimal("localamt")));
        // The plain-amount column of each repaid row is masked.
        assertEquals("****", repaid.getDynamicObjectCollection("entry").get(0).get("e_amount2"));
    }
}
