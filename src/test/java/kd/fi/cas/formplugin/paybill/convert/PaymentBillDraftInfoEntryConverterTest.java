/*
 * Checks that converting one pay application into pay bills splits its draft info rows by draft.
 * Each pay-info row yields one pay bill, and that bill keeps only the cas_draftinfo rows whose
 * draft it references, so a row without drafts gets none.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class PaymentBillDraftInfoEntryConverterTest {

    @Test
    void eachPayBillTakesTheDraftRowsOfItsOwnDrafts() {
        Host.reset();
        Host.login(1L);
        Object a = Host.add("cdm_draftbillf7", "name", "票A").getPkValue();
        Object b = Host.add("cdm_draftbillf7", "name", "票B").getPkValue();
        // Three pay-info rows: draft A, no draft, draft B. The draft info rows carry amounts 30
        // and 20, and only A has a log id.
        Object apply = Host.add("cas_payapplybill", "billno", "SQ1", "cas_payinfo", new Object[][]{
                {"entry_draftbill", new Object[]{a}}, {"entry_payeename", "无票"}, {"entry_draftbill", new Object[]{b}}},
                "cas_draftinfo", new Object[][]{{"draftbillinfo", a, "transamount", 30, "draftbilllogid", 5L},
                        {"draftbillinfo", b, "transamount", 20}}).getPkValue();
        List<FormView> payBills = Host.convert("cas_payapply_pay", apply);
        List<List<Object>> rows = payBills.stream().map(bill -> bill.getModel().getDataEntity().getDynamicObjectCollection("cas_draftinfo").stream()
                .map(row -> row.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toList())).collect(Collectors.toList());
        // One pay bill per pay-info row, in order; the middle bill has no draft rows.
        assertEquals(Arrays.asList(Arrays.asList(a), Arrays.asList(), Arrays.asList(b)), rows);
        DynamicObject first = payBills.get(0).getModel().getDataEntity().getDynamicObjectCollection("cas_draftinfo").get(0);
        // The copied row keeps its amount and log id, and gets srcbilltype cas_paybill and
        // srcbillindex 1.
        assertEquals(Arrays.asList(30, 5L, "cas_paybill", 1), Arrays.asList(first.getBigDecimal("transamount").intValue(), first.get("draftbilllogid"),
                first.get("srcbilltype"), first.getInt("srcbillindex")));
    }
}
