/*
 * Exercises the payment-information change bill against a source payment bill that uses a
 * digital-currency settlement type and the wallet-transfer business type. newChange opens a fresh
 * change bill from that source under a given app. stored adds a saved change with a given status
 * and applying user. The tests check which controls each app shows, that another user's change
 * cannot be audited, the deliver dialog and what its return does, and the clearing bank copied
 * from a chosen account.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PayInfoChgPluginTest {
    private Object source;
    private Object dcep;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // User 1 is the logged-in user; user 2 exists so that a change can belong to someone else.
        Host.add("bos_user", "id", 1L, "name", "张三");
        Host.add("bos_user", "id", 2L, "name", "李四");
        // Both the source bill and the entry row of every stored change use this settlement type.
        dcep = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.DCEP.getValue()).getPkValue();
        source = Host.add("cas_paybill", "org", Host.add("bos_org", "name", "总公司").getPkValue(),
                "currency", Host.add("bd_currency", "name", "人民币").getPkValue(), "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue()).getPkValue();
    }

    /**
     * The source type and id go in as custom parameters, which tie the new change to the source
     * bill; no parent view is passed.
     */
    private FormView newChange(String appId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_paychgbill");
        parameter.setAppId(appId);
        parameter.setCustomParam("sourceType", "cas_paybill");
        parameter.setCustomParam("sourceId", source);
        return Host.open(parameter, null);
    }

    /**
     * Adds a change with one entry row. Status A is the case that may be delivered and B the case
     * that is refused, as the deliver test shows.
     */
    private Object stored(String status, long applyUser) {
        return Host.add("cas_paychgbill", "billstatus", status, "applyuser", applyUser, "sourcebilltype", "cas_paybill",
                "sourcetype", "cas_paybill", "sourcebillid", source, "entrys", new Object[][]{{"settletype", dcep}}).getPkValue();
    }

    @Test
    void digitalCurrencyChangesShowTheirBusinessTypeAndWalletInfo() {
        FormView view = newChange("tr");
        // Under app tr the confirm bar is hidden; the last line of this test shows it under cas.
        assertFalse(view.isVisible("barconfirm"));
        assertTrue(view.isVisible("businesstype"));
        assertTrue(view.isVisible("flex_dcepinfo"));
        // The hide button collapses the wallet info panel.
        view.click("hide");
        assertFalse(view.isVisible("flex_dcepinfo"));
        assertTrue(newChange("cas").isVisible("barconfirm"));
    }

    @Test
    void onlyTheChangeUsersMayOperateASavedChange() {
        // A new change opened by the logged-in user 1 audits successfully.
        assertTrue(newChange("cas").operate("audit").isSuccess());
        FormView others = Host.load("cas_paychgbill", stored("B", 2L));
        // A stored change whose applying user is 2 is refused with a tip while user 1 is logged
        // in; the same change for user 1 audits.
        assertFalse(others.operate("audit").isSuccess());
        assertEquals(Collections.singletonList("tip:只有变更人或变更申请人才能操作。"), others.shown());
        assertTrue(Host.load("cas_paychgbill", stored("B", 1L)).operate("audit").isSuccess());
    }

    @Test
    void aSavedChangeIsDeliveredThroughItsDialog() {
        FormView view = Host.load("cas_paychgbill", stored("A", 1L));
        view.operate("deliver");
        FormShowParameter deliver = view.shownForms().get(0);
        assertEquals("cas_paychgdeliver", deliver.getFormId());
        // The dialog receives the change's own id plus the source type and id as custom
        // parameters.
        assertEquals(view.getModel().getDataEntity().getPkValue(), deliver.getCustomParam("id"));
        assertEquals(source, deliver.getCustomParam("sourceId"));
        assertEquals("cas_paybill", deliver.getCustomParam("sourceType"));
        FormView dialog = Host.open(deliver, view);
        Map<String, Object> data = new HashMap<>();
        data.put("messageId", "1");
        // Returning data, here a messageId, and then closing makes the parent refresh and then
        // show the success message, in that order.
        dialog.returnDataToParent(data);
        dialog.close();
        assertEquals(Arrays.asList("refresh", "success:转交成功"), view.shown());

        FormView submitted = Host.load("cas_paychgbill", stored("B", 1L));
        // A change with status B gets a tip instead of the dialog.
        submitted.operate("deliver");
        assertEquals(Collections.singletonList("tip:只能转交暂存的收款信息变更数据。"), submitted.shown());
    }

    @Test
    void aChangedAccountBringsItsClearingBank() {
        Object clearingBank = Host.add("bd_finorginfo", "name", "清算行", "union_number", "C01").getPkValue();
        DynamicObject account = Host.add("bd_accountbanks", "name", "钱包", "bank", clearingBank);
        FormView view = newChange("cas");
        // Choosing an account on entry row 0 copies its bank's union number and name into the
        // institution fields.
        view.edit("afterpayeracctbank", account.getPkValue(), 0);
        assertEquals("C01", view.getModel().getValue("afterinstitutioncode", 0));
        assertEquals("清算行", view.getModel().getValue("afterinstitutionname", 0));
        // Clearing the account clears the institution code as well.
        view.edit("afterpayeracctbank", null, 0);
        assertEquals(null, view.getModel().getValue("afterinstitutioncode", 0));
    }
}
