/*
 * Tests the "receipt" operation on the agent pay bill list. The receipt helper selects one bill in
 * the billlistap list, runs the operation and returns the list so the test can read the forms and
 * tips it showed. A bill with a bank check flag opens the receipt form by that flag; a bill with
 * linked transaction details opens it by their ids; a bill with neither only shows a tip.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class AgentReceiptListPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    private static ListView receipt(Object bill) {
        ListView list = Host.list("bos_list", "cas_agentpaybill");
        ((BillList) list.getControl("billlistap")).select(bill);
        list.operate("receipt");
        return list;
    }

    @Test
    void receiptsOpenOnSuccessOrWithLinkedFlows() {
        Object flagged = Host.add("cas_agentpaybill", "bankcheckflag", "CF1").getPkValue();
        // A set bankcheckflag becomes the receiptID parameter, and receiptNo is an empty list.
        FormShowParameter ok = receipt(flagged).shownForms().get(0);
        assertEquals("CF1", ok.getCustomParam("receiptID"));
        assertEquals("[]", ok.getCustomParam("receiptNo"));

        Object linked = Host.add("cas_agentpaybill", "billno", "DF1").getPkValue();
        // A transaction detail links back to the bill through its source bill type and id; this
        // link is what gives the receipt form its detailIds.
        Object flow = Host.add("bei_transdetail_cas", "sourcebilltype", "cas_agentpaybill", "sourcebillid", linked).getPkValue();
        FormShowParameter failed = receipt(linked).shownForms().get(0);
        assertEquals("[" + flow + "]", failed.getCustomParam("detailIds"));
        assertNull(failed.getCustomParam("receiptID"));

        ListView none = receipt(Host.add("cas_agentpaybill", "billno", "DF2").getPkValue());
        // With no flag and no linked detail, the only thing shown is the tip and no form opens.
        assertEquals(Collections.singletonList("tip:暂无关联的电子回单。"), none.shown());
    }
}
