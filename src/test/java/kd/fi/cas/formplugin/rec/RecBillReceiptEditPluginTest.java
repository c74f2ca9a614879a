/*
 * Tests the receipt operation on a receipt bill form. Clicking it with linked flows or bank
 * receipts opens a form: receiptNo gets a JSON list of the flow receipt numbers plus bank
 * receipts, and receiptID gets the bill's bankcheckflag. A bill with nothing linked shows an error
 * tip instead.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class RecBillReceiptEditPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void aReceiptBillShowsItsFlowsAndTheBanksReceipts() {
        // The bank account has finorgtype 1 and authquerpt set, which lets the bill's bank
        // receipts join the list.
        Object account = Host.add("bd_accountbanks", "finorgtype", "1", "authquerpt", true).getPkValue();
        Object bill = Host.add("cas_recbill", "accountbank", account, "bankcheckflag", "CF9").getPkValue();
        Host.add("bei_transdetail_cas", "sourcebilltype", "cas_recbill", "sourcebillid", bill, "receiptno", "R9");
        Host.add("ifm_bankreceipt", "receiptno", "B8", "billid", bill, "ispay", true);
        // B8 has ispay true and is left out, so only B9 follows the flow's R9.
        Host.add("ifm_bankreceipt", "receiptno", "B9", "billid", bill, "ispay", false);
        FormView view = Host.load("cas_recbill", bill);
        view.operate("receipt");
        FormShowParameter receipts = view.shownForms().get(0);
        assertEquals("[\"R9\",\"B9\"]", receipts.getCustomParam("receiptNo"));
        assertEquals("CF9", receipts.getCustomParam("receiptID"));

        // This bill has no account, flows or receipts, so the operation shows the
        // no-linked-receipt error.
        FormView none = Host.load("cas_recbill", Host.add("cas_recbill", "bankcheckflag", "CF1").getPkValue());
        none.operate("receipt");
        assertEquals(Collections.singletonList("error:暂无关联的电子回单。"), none.shown());
    }
}
