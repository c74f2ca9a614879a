/*
 * Covers the confirm button of the batch fund flow item dialog. With an item chosen, the dialog
 * returns it to its caller under the key fundflowitem and closes; without one, it shows an error,
 * returns nothing and stays open.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class BatchSetFFIEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void okReturnsTheFundFlowItemToTheParentAndCloses() {
        DynamicObject item = Host.add("cas_fundflowitem", "number", "FF01", "name", "经营活动现金流入");
        FormView view = Host.open("cas_batchsetffi");
        view.edit("fundflowitem", item.getPkValue());
        view.click("btnok");
        // The return data is a map whose fundflowitem entry is the chosen base data object itself,
        // not only its key.
        DynamicObject returned = (DynamicObject) ((Map<?, ?>) view.getReturnData()).get("fundflowitem");
        assertEquals(item.getPkValue(), returned.getPkValue());
        assertTrue(view.isClosed());
    }

    @Test
    void okWithoutAnItemShowsTheErrorAndStaysOpen() {
        FormView view = Host.open("cas_batchsetffi");
        view.click("btnok");
        assertEquals(Collections.singletonList("error:资金流量项目不能为空。"), view.shown());
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }
}
