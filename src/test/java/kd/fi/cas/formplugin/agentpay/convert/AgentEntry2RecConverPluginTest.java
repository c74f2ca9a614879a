/*
 * Tests the conversion "cas_agentpay_entry_rec", which turns each entry row of an encrypted agent
 * pay bill into a separate receipt bill. The source has two rows, paid to two customers with
 * encoded amounts of 30 and 40. The test checks that one receipt comes out per row in row order,
 * with the row's payee as payer. For the second receipt it also checks that the header received
 * amount, the inner account amount and the first entry's actual amount all equal the decoded 40.
 */
package kd.fi.cas.formplugin.agentpay.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.AgentPayBillHelper;
import stubs.host.FormView;
import stubs.host.Host;

class AgentEntry2RecConverPluginTest {

    @Test
    void eachRowBecomesAReceiptFromItsPayeeWithTheDecodedAmount() {
        Host.reset();
        Host.login(1L);
        Object a = Host.add("bd_customer", "name", "甲公司").getPkValue();
        Object b = Host.add("bd_customer", "name", "乙公司").getPkValue();
        // payeetypelist "bd_customer" makes each row's payee a customer record.
        Object source = Host.add("cas_agentpaybill", "isencryption", true, "payeetypelist", "bd_customer", "entry", new Object[][]{
                {"payee", a, "e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal(30))},
                {"payee", b, "e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal(40))}}).getPkValue();
        List<FormView> receipts = Host.convert("cas_agentpay_entry_rec", source);
        assertEquals(Arrays.asList(a, b), receipts.stream().map(r -> r.getModel().getDataEntity().get("payer")).collect(Collectors.toList()));
        DynamicObject second = receipts.get(1).getModel().getDataEntity();
        // intValue drops the scale, so the three amounts are compared without regard to precision.
        assertEquals(Arrays.asList(40, 40, 40), Arrays.asList(second.getBigDecimal("actrecamt").intValue(),
                second.getBigDecimal("inneraccountamount").intValue(), second.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_actamt").intValue()));
    }
}
