/*
 * Tests the refund confirmation dialog: OK accepts only the exact phrase 确认退款. The shorter 确认
 * shows a tip and leaves the dialog open, while the full phrase returns TRUE and closes it.
 */
package kd.fi.cas.formplugin.refund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.host.FormView;
import stubs.host.Host;

class RefundConfirmTipsPluginTest {

    @Test
    void onlyTheQuotedWordConfirms() {
        Host.reset();
        Host.login(1L);
        FormView view = Host.open("cas_refundconfirmtips");
        view.edit("confirmcontent", "确认");
        view.click("btnok");
        assertEquals(Collections.singletonList("tip:录入信息不正确，请重新录入。"), view.shown());
        view.edit("confirmcontent", "确认退款");
        view.click("btnok");
        assertEquals(Boolean.TRUE, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
