/*
 * Checks the conversion of a pay bill into a payment schedule through the cas_pay_sche rule. The
 * schedule takes the source application's number, the bill's date, amounts and channel fields, and
 * an account type chosen from the settlement type. It is always created with audit status. `push`
 * stores a pay bill from field pairs and returns the converted schedule's data.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import stubs.host.Host;

class Pay2ScheConvertPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    /**
     * Only the first converted form is read; each call here converts a single pay bill.
     */
    private static DynamicObject push(Object... payBill) {
        return Host.convert("cas_pay_sche", Host.add("cas_paybill", payBill).getPkValue()).get(0).getModel().getDataEntity();
    }

    @Test
    void aScheduleTakesTheApplicationNumberAndTheSettlementsAccount() {
        Object apply = Host.add("cas_payapplybill", "billno", "SQ1").getPkValue();
        // This settlement type moves to draftsettletype on the schedule and leaves settletype
        // empty, as asserted below.
        Object arrival = Host.add("bd_settlementtype", "settlementtype", "7").getPkValue();
        Object account = Host.add("bd_accountbanks", "name", "基本户").getPkValue();
        Date bizdate = new Date(126, 5, 1);
        DynamicObject schedule = push("sourcebillid", apply, "sourcebilltype", "cas_payapplybill", "bizdate", bizdate, "actpayamt", 300,
                "settletype", arrival, "settletnumber", "LC9", "payeracctbank", account, "paymentchannel", "BEI",
                "entrustorg", Host.add("bos_org", "name", "委托方").getPkValue(), "businesstype", PayBusinessTypeEnum.WALLETUP.getValue(),
                "institutioncode", "C01");
        // sourcebillnumber is the billno of the source application, looked up through
        // sourcebillid.
        assertEquals("SQ1", schedule.get("sourcebillnumber"));
        assertEquals(bizdate, schedule.get("expectdate"));
        assertEquals(BillStatusEnum.AUDIT.getValue(), schedule.get("billstatus"));
        // Both the balance and the amount still to pay start at the bill's actpayamt, 300.
        assertEquals(Arrays.asList(300, 300), Arrays.asList(schedule.getBigDecimal("balanceamt").intValue(), schedule.getBigDecimal("waitpayamt").intValue()));
        assertEquals(arrival, schedule.getDynamicObject("draftsettletype").getPkValue());
        assertNull(schedule.get("settletype"));
        assertEquals("bd_accountbanks", schedule.get("acctbanktype"));
        assertEquals(account, schedule.getDynamicObject("acctbank").getPkValue());
        // The settlement number becomes lcarrivalno, and the payment channel fills both
        // paymentchannel and draftpaychannel.
        assertEquals(Arrays.asList("LC9", "BEI", "BEI", "C01"), Arrays.asList(schedule.get("lcarrivalno"), schedule.get("paymentchannel"),
                schedule.get("draftpaychannel"), schedule.get("institutioncode")));
        // With an entrust org on the pay bill, entrustpayid is set to a non-zero id.
        assertEquals(false, schedule.getLong("entrustpayid") == 0L);

        Object cash = Host.add("bd_settlementtype", "settlementtype", "MONEY").getPkValue();
        // A cash settlement type ("MONEY") marks the account type as cas_accountcash instead of
        // bd_accountbanks.
        assertEquals("cas_accountcash", push("settletype", cash).get("acctbanktype"));
        DynamicObject none = push("billno", "FK2");
        // With no settlement type the account type is an empty string, not null, and the status is
        // still audit.
        assertEquals("", none.get("acctbanktype"));
        assertEquals(BillStatusEnum.AUDIT.getValue(), none.get("billstatus"));
    }
}
