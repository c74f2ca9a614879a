/*
 * Checks the write-back configuration form: the number given to new and copied bills, the name
 * built from the chosen source and target entities, and the save check that rejects repeated
 * operations in the entry.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class WriteBackConfigEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void newAndCopiedBillsGetTheNumber() {
        // A new bill gets the WBConfig- prefix as its number.
        assertEquals("WBConfig-", Host.open("cas_writebackconfig").getModel().getValue("number"));
        DynamicObject saved = Host.add("cas_writebackconfig", "number", "WB-0007");
        // A copy of a bill saved as WB-0007 gets the prefix again rather than keeping the old
        // number.
        assertEquals("WBConfig-", Host.copy("cas_writebackconfig", saved.getPkValue()).getModel().getValue("number"));
    }

    @Test
    void choosingBothEntitiesSetsTheName() {
        DynamicObject source = Host.add("bos_entityobject", "number", "cas_paybill", "name", "付款单");
        DynamicObject target = Host.add("bos_entityobject", "number", "cas_payapplybill", "name", "付款申请单");
        FormView view = Host.open("cas_writebackconfig");
        view.edit("sourceentity", source.getPkValue());
        // With only the source chosen the name stays empty.
        assertEquals("", view.getModel().getValue("name"));
        view.edit("targetentity", target.getPkValue());
        // Once both entities are chosen, the name puts the target's name first and the source's
        // name second.
        assertEquals("付款申请单反写付款单配置", view.getModel().getValue("name"));
    }

    @Test
    void savingRowsOfTheSameOperationIsCancelledWithTheTip() {
        DynamicObject saved = Host.add("cas_writebackconfig", "number", "WB-0001", "entry",
                new Object[][]{{"operation", "audit"}, {"operation", "submit"}, {"operation", "audit"}});
        FormView view = Host.load("cas_writebackconfig", saved.getPkValue());
        assertFalse(view.operate("save").isSuccess());
        // Rows 0 and 2 both use audit, so the save is refused and the tip names the repeated
        // operation.
        assertEquals(Collections.singletonList("tip:audit：操作标识不可重复。"), view.shown());

        // Changing row 2 to unaudit removes the repeat, and the save succeeds.
        view.edit("operation", "unaudit", 2);
        assertTrue(view.operate("save").isSuccess());
    }
}
