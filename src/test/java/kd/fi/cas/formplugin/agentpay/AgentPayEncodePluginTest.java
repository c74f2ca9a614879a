/*
 * Tests how the agent pay bill form shows entry amounts that are stored encoded with
 * AgentPayBillHelper.encodeAmount. Bills are added to the store and then loaded. Encrypted bills
 * show masked columns and a masked account number, while plain bills show the decoded amounts
 * without marking the model as changed. A second test checks that opening a copy sets a
 * second-bind flag in the page cache and that saving decodes an edited encoded amount again.
 */
package kd.fi.cas.formplugin.agentpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.fi.cas.helper.AgentPayBillHelper;
import stubs.host.FormView;
import stubs.host.Host;

class AgentPayEncodePluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    /**
     * Builds one entry row with a bank account number, an encoded 12.50 and an empty encoded local
     * amount; only the encryption flag varies.
     */
    private static Object bill(boolean encrypted) {
        return Host.add("cas_agentpaybill", "isencryption", encrypted, "entry", new Object[][]{{"payeeacctbank", "6222020012345678",
                "e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal("12.50")), "e_encryptlocalamt", ""}}).getPkValue();
    }

    @Test
    void encryptedBillsShowMaskedAmountsAndOthersTheDecodedOnes() {
        FormView encrypted = Host.load("cas_agentpaybill", bill(true));
        assertTrue(encrypted.isVisible("e_amount2"));
        assertFalse(encrypted.isVisible("payeeacctbank"));
        assertEquals("****", encrypted.getModel().getValue("e_amount2", 0));
        // The masked account number keeps the first four and last four digits and replaces the
        // middle eight with asterisks.
        assertEquals("6222********5678", encrypted.getModel().getValue("encryptpayeeacctbank", 0));

        FormView plain = Host.load("cas_agentpaybill", bill(false));
        assertTrue(plain.isVisible("e_amount"));
        assertFalse(plain.isVisible("encryptmatchamount"));
        assertEquals(new BigDecimal("12.50"), plain.getModel().getValue("e_amount", 0));
        // The empty encoded local amount decodes to zero rather than leaving the field unset.
        assertEquals(BigDecimal.ZERO, plain.getModel().getValue("e_localamt", 0));
        // Filling decoded values on load must not leave the model dirty, or the user would be
        // asked to save an untouched bill.
        assertFalse(plain.getModel().isDataChanged());
    }

    @Test
    void aCopyIsEncodedOnceAndSavingBindsAgain() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_agentpaybill");
        parameter.setCustomParam("iscopy", "true");
        FormView copy = Host.open(parameter, null);
        // The iscopy parameter is passed as the string "true", and the flag is stored in the page
        // cache as a string too.
        assertEquals("true", copy.getPageCache().get("SECOND_BIND"));

        FormView view = Host.load("cas_agentpaybill", bill(false));
        view.edit("e_encryptamount", AgentPayBillHelper.encodeAmount(new BigDecimal("30")), 0);
        view.operate("save");
        // After save, e_amount shows the newly encoded 30 rather than the loaded 12.50, and the
        // model is clean again.
        assertEquals(new BigDecimal("30"), view.getModel().getValue("e_amount", 0));
        assertFalse(view.getModel().isDataChanged());
    }
}
