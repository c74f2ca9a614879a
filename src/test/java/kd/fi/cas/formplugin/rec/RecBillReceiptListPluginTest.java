/*
 * Tests the receipt operation on the receipt bill list. For the selected bill it opens a form
 * whose detailIds parameter lists the ids of the linked flows. A selected bill with no flows shows
 * an error instead.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class RecBillReceiptListPluginTest {

    @Test
    void theSelectedReceiptBillsShowTheirFlowsElseAnError() {
        Host.reset();
        Host.login(1L);
        Object bill = Host.add("cas_recbill", "bankcheckflag", "CF9").getPkValue();
        Object flow = Host.add("bei_transdetail_cas", "sourcebilltype", "cas_recbill", "sourcebillid", bill, "receiptno", "R9").getPkValue();
        ListView list = Host.list("bos_list", "cas_recbill");
        ((BillList) list.getControl("billlistap")).select(bill);
        list.operate("receipt");
        // Only one flow is linked, so the parameter is just its id in brackets.
        assertEquals("[" + flow + "]", list.shownForms().get(0).getCustomParam("detailIds"));

        ListView none = Host.list("bos_list", "cas_recbill");
        ((BillList) none.getControl("billlistap")).select(Host.add("cas_recbill", "bankcheckflag", "CF1").getPkValue());
        none.operate("receipt");
        assertEquals(Collections.singletonList("error:暂无关联的电子回单。"), none.shown());
    }
}
