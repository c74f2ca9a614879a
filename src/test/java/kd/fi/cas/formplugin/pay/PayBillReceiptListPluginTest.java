/*
 * Checks the "receipt" operation on the pay bill list, which gathers receipts for every selected
 * row at once. Unlike the edit form, the list leaves out the ifm_bankreceipt records, so only flow
 * receipt numbers reach the shown form. Bank check flags of the selected bills are joined with
 * commas.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class PayBillReceiptListPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void theSelectedBillsReceiptsOpenWithoutTheBanksOwn() {
        Object first = Host.add("cas_paybill", "bankcheckflag", "CF1").getPkValue();
        Object second = Host.add("cas_paybill", "bankcheckflag", "CF2").getPkValue();
        Host.add("bei_transdetail_cas", "sourcebilltype", "cas_paybill", "sourcebillid", first, "receiptno", "R1");
        Host.add("ifm_bankreceipt", "receiptno", "B1", "billid", first, "ispay", true);
        ListView list = Host.list("bos_list", "cas_paybill");
        ((BillList) list.getControl("billlistap")).select(first, second);
        // B1 is linked to the first bill with ispay true, yet receiptNo holds only R1, so the list
        // skips bank receipts. The second bill has no flow and adds only its flag, giving
        // "CF1,CF2".
        list.operate("receipt");
        FormShowParameter receipts = list.shownForms().get(0);
        assertEquals("[\"R1\"]", receipts.getCustomParam("receiptNo"));
        assertEquals("CF1,CF2", receipts.getCustomParam("receiptID"));

        // A bill with a check flag but no flows still opens the receipt form, with detailIds
        // unset; the edit form shows a tip in this case.
        Object onlyFlag = Host.add("cas_paybill", "bankcheckflag", "CF3").getPkValue();
        ListView flagged = Host.list("bos_list", "cas_paybill");
        ((BillList) flagged.getControl("billlistap")).select(onlyFlag);
        flagged.operate("receipt");
        assertNull(flagged.shownForms().get(0).getCustomParam("detailIds"));
    }

    @Test
    void billsWithoutFlowsOrCheckFlagHaveNoReceipts() {
        ListView list = Host.list("bos_list", "cas_paybill");
        ((BillList) list.getControl("billlistap")).select(Host.add("cas_paybill", "billno", "FK1").getPkValue());
        // With neither a flow nor a bankcheckflag there is nothing to show, so only the tip is
        // recorded.
        list.operate("receipt");
        assertEquals(Collections.singletonList("tip:暂无关联的电子回单。"), list.shown());
        assertTrue(list.shownForms().isEmpty());
    }
}
