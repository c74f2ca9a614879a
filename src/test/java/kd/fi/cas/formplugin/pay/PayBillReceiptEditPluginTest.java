/*
 * Checks what the pay bill's edit form does when the user runs "receipt". `setUp` resets the host,
 * logs in and stores one bank account that the bills point to as payer account. `open` shows a
 * stored bill with a chosen app id. Each test then inspects the forms and tips the view recorded.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillReceiptEditPluginTest {
    private Object account;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // The account has authquerpt set; the first test links its bill to this account through
        // payeracctbank.
        account = Host.add("bd_accountbanks", "name", "基本户", "finorgtype", "1", "authquerpt", true).getPkValue();
    }

    /**
     * Opens cas_paybill for the given primary key; appId decides which right-check app id the
     * receipt form gets (cas in one case, null in the other).
     */
    private static FormView open(Object bill, String appId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_paybill");
        parameter.setPkId(bill);
        parameter.setAppId(appId);
        return Host.open(parameter, null);
    }

    @Test
    void theReceiptsOfTheLinkedFlowsOpenWithTheBanksOwn() {
        Object bill = Host.add("cas_paybill", "billno", "FK1", "bankcheckflag", "CF1", "payeracctbank", account).getPkValue();
        Object flow = Host.add("bei_transdetail_cas", "sourcebilltype", "cas_paybill", "sourcebillid", bill, "receiptno", "R1").getPkValue();
        // Bank receipts are linked to the bill by billid. Only the one with ispay true (B1) shows
        // up in receiptNo, after the flow's own R1.
        Host.add("ifm_bankreceipt", "receiptno", "B1", "billid", bill, "ispay", true);
        Host.add("ifm_bankreceipt", "receiptno", "B2", "billid", bill, "ispay", false);
        FormView view = open(bill, "cas");
        view.operate("receipt");
        FormShowParameter receipts = view.shownForms().get(0);
        assertEquals("cas_multitag", receipts.getFormId());
        assertEquals(ShowType.MainNewTabPage, receipts.getOpenStyle().getShowType());
        // Opened under app "cas", the receipt form checks rights against "cbei"; under a null app
        // id it uses "bei", as asserted below.
        assertEquals("cbei", receipts.getCustomParam("checkRightAppId"));
        assertEquals("[" + flow + "]", receipts.getCustomParam("detailIds"));
        assertEquals("[\"R1\",\"B1\"]", receipts.getCustomParam("receiptNo"));
        // receiptID carries the bill's bankcheckflag value, not a receipt number.
        assertEquals("CF1", receipts.getCustomParam("receiptID"));

        FormView other = open(bill, null);
        other.operate("receipt");
        assertEquals("bei", other.shownForms().get(0).getCustomParam("checkRightAppId"));
    }

    @Test
    void aBillWithoutFlowsHasNoReceipts() {
        // A bankcheckflag alone is not enough here: with no linked transaction flow the edit form
        // shows only the tip and opens no form.
        FormView view = open(Host.add("cas_paybill", "bankcheckflag", "CF1").getPkValue(), "cas");
        view.operate("receipt");
        assertEquals(Collections.singletonList("tip:暂无关联的电子回单。"), view.shown());
        assertTrue(view.shownForms().isEmpty());
    }
}
