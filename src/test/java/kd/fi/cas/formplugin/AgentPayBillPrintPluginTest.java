/*
 * Prints two agent-pay bills in one call and checks every printed field in order. The plain bill
 * prints the payee type caption, its encoded amount, the amount cut to the currency's price
 * precision, the currency sign and the full account. For example, 12.349 at precision 2 prints as
 * 12.34, so the amount is cut rather than rounded up. The encrypted bill prints masks for the
 * encoded amount and the account, and blanks for the amount and the sign.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.cas.helper.AgentPayBillHelper;
import stubs.host.Host;

class AgentPayBillPrintPluginTest {

    @Test
    void eachBillPrintsWithItsOwnFlagAndPrecision() {
        Host.reset();
        Host.login(1L);
        Object yuan = Host.add("bd_currency", "name", "人民币", "sign", "¥", "priceprecision", 2).getPkValue();
        Object yen = Host.add("bd_currency", "name", "日元", "sign", "J", "priceprecision", 0).getPkValue();
        Object plain = Host.add("cas_agentpaybill", "payeetype", "bd_supplier", "currency", yuan, "entry", new Object[][]{
                {"payeeacctbank", "6222020012345678", "e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal("12.349"))}}).getPkValue();
        Object hidden = Host.add("cas_agentpaybill", "payeetype", "other", "isencryption", true, "currency", yen, "entry", new Object[][]{
                {"payeeacctbank", "6222020012345678", "e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal("99"))}}).getPkValue();
        assertEquals(Arrays.asList("agentpaybill=", "txtpayeetype=供应商", "txtencryptamount=" + AgentPayBillHelper.encodeAmount(new BigDecimal("12.349")),
                "txtamount1=12.34", "txtcurrencysign=¥", "txtpayeeacctbank=6222020012345678",
                "agentpaybill=", "txtpayeetype=其他", "txtencryptamount=**.**", "txtamount1=", "txtcurrencysign=",
                "txtpayeeacctbank=6222********5678"), Host.print("cas_agentpaybill_print", plain, hidden));
    }
}
