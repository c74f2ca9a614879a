/*
 * Tests the pay bill when it is opened as a supplementary contract through the op_supplecontract
 * custom parameter. The helper opens such a bill. The tests check the flag this sets, what save
 * passes on and resets, and the row check when deleting contract entries.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillEditContractPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    private static FormView supplementaryContract() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_paybill");
        // This key/value pair is what opens the bill in supplementary-contract mode.
        parameter.setCustomParam("op_supplecontract", "supplecontract");
        return Host.open(parameter, null);
    }

    @Test
    void aSupplementaryContractSavesWithItsFlagAndCloses() {
        FormView view = supplementaryContract();
        assertEquals(Boolean.TRUE, view.getModel().getValue("issupplecontract"));
        assertTrue(view.operate("save").isSuccess());
        // Save passes save_issupplecontract as "true" in its option variables. It then clears the
        // flag field, empties the custom parameter and closes the form.
        assertEquals("save", view.operated().get(0).getOperateKey());
        assertEquals("true", view.operated().get(0).getOption().getVariableValue("save_issupplecontract"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("issupplecontract"));
        assertEquals("", view.getFormShowParameter().getCustomParam("op_supplecontract"));
        assertTrue(view.isClosed());

        // A plain bill saves without that variable and stays open.
        FormView plain = Host.open("cas_paybill");
        plain.operate("save");
        assertEquals(null, plain.operated().get(0).getOption().getVariableValue("save_issupplecontract"));
        assertFalse(plain.isClosed());
    }

    @Test
    void deletingContractRowsNeedsASelection() {
        FormView view = supplementaryContract();
        // deleteentry with no selected rows fails and shows one error. After row 0 is selected, it
        // succeeds.
        assertFalse(view.operate("deleteentry").isSuccess());
        assertEquals(Collections.singletonList("error:请先选中要操作的行。"), view.shown());
        ((EntryGrid) view.getControl("entry")).selectRows(0);
        assertTrue(view.operate("deleteentry").isSuccess());
    }
}
