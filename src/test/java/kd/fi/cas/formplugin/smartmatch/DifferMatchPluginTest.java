/*
 * Tests the difference-match dialog. It is opened with base64-serialized flow rows, a map from
 * list key to bill rows, and autoConfirm on. setUp seeds flow F1 with 100 credit, receipt R1 with
 * 130 unmatched, and payment P1 with 30 unmatched. The bill entry puts receive and pay amounts in
 * separate columns and adds a total row. Confirm checks the totals, one side per row, and whole
 * unmatched amounts, then stores match records and flow confirm logs and returns the list keys.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class DifferMatchPluginTest {
    private Object rec;
    private Object pay;
    private FormView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        Object cny = Host.add("bd_currency", "number", "CNY").getPkValue();
        Host.add("bei_transdetail_cas", "billno", "F1", "currency", cny, "creditamount", new BigDecimal("100.00"),
                "bizdate", java.sql.Date.valueOf("2026-12-01"));
        rec = Host.add("cas_recbill", "billno", "R1", "currency", cny, "unmatchamt", new BigDecimal("130")).getPkValue();
        pay = Host.add("cas_paybill", "billno", "P1", "dpcurrency", cny, "unmatchamt", new BigDecimal("30")).getPkValue();
        // A LinkedHashMap keeps the receipt list before the payment list, and both the bill rows
        // and the returned keys follow that order.
        Map<String, DynamicObjectCollection> bills = new LinkedHashMap<>();
        bills.put("list_cas_recbill", QueryServiceHelper.query("cas_recbill", "id,billno,currency,unmatchamt", null));
        bills.put("list_cas_paybill", QueryServiceHelper.query("cas_paybill", "id,billno,dpcurrency,unmatchamt", null));
        view = open(SerializationUtils.serializeToBase64(QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,currency,creditamount,debitamount,bankcheckflag,bizdate", new QFilter[0])), SerializationUtils.serializeToBase64(bills));
    }

    private static FormView open(String details, String bills) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_differmatch");
        parameter.setCustomParam("transdetails", details);
        parameter.setCustomParam("bizBills", bills);
        parameter.setCustomParam("autoConfirm", true);
        return Host.open(parameter, null);
    }

    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    @Test
    void theFlowsAndBillsAreListedWithTotalsAndTheMatchedTotalFollowsTheRows() {
        assertEquals(Arrays.asList("F1", "合计"), column(view, "entryentity", "billno"));
        // The flow row and the bill entry's total row (index 2) are locked.
        assertTrue(((EntryGrid) view.getControl("entryentity")).isRowLock(0) && ((EntryGrid) view.getControl("bizbillentry")).isRowLock(2));
        assertEquals(Arrays.asList("R1", "P1", "合计"), column(view, "bizbillentry", "bizbillno"));
        // R1's 130 fills only the receive column and P1's 30 only the pay column; the total row
        // shows 0 here.
        assertEquals(Arrays.asList("130", "0", "0"), column(view, "bizbillentry", "unmatchrecamount"));
        assertEquals(Arrays.asList("0", "30", "0"), column(view, "bizbillentry", "unmatchpayamount"));
        view.edit("matchcreditamount", new BigDecimal("130"), 0);
        // The total row follows edits: 130 on row 0 gives 130.
        assertEquals("130", view.getModel().getValue("matchcreditamount", 2).toString());
        // With no serialized input, the bill entry stays empty.
        assertEquals(0, open(null, null).getModel().getEntryRowCount("bizbillentry"));
    }

    @Test
    void confirmingNeedsEqualNetTotalsOneSideARowAndWholeUnmatchedAmounts() {
        // Matching 130 on receive with nothing on pay gives 130 - 0, which is not the flow's 100 -
        // 0, so the net-total check fails.
        view.edit("matchcreditamount", new BigDecimal("130"), 0);
        view.click("btnok");
        assertTrue(view.shown().contains("tip:匹配失败。不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。"));
        view.edit("matchcreditamount", new BigDecimal("30"), 1);
        // 130 + 30 - 60 = 100 passes the net check, but row 1 has both sides set.
        view.edit("matchdebitamount", new BigDecimal("60"), 1);
        view.click("btnok");
        assertTrue(view.shown().contains("tip:匹配失败。同一行中本次参与匹配收款金额与本次参与匹配付款金额不允许同时有值。"));
        view.edit("matchcreditamount", BigDecimal.ZERO, 1);
        view.edit("matchdebitamount", new BigDecimal("30"), 1);
        view.edit("matchcreditamount", new BigDecimal("100"), 0);
        // Row 0 at 100 and row 1 empty pass the net check, but 100 is not R1's whole 130
        // unmatched.
        view.edit("matchdebitamount", BigDecimal.ZERO, 1);
        view.click("btnok");
        assertTrue(view.shown().contains("tip:匹配失败。本次参与匹配收款金额必须等于未匹配收款金额。"));
        view.edit("matchcreditamount", new BigDecimal("130"), 0);
        // 130 - 30 = 100 equals the flow's net, each row has one side set, and both amounts are
        // whole, so confirm closes the dialog.
        view.edit("matchdebitamount", new BigDecimal("30"), 1);
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(Arrays.asList("list_cas_recbill", "list_cas_paybill"), view.getReturnData());
        DynamicObject recMatch = Store.load("bei_intelrec", null).get(0);
        DynamicObject payMatch = Store.load("bei_intelpay", null).get(0);
        // The receipt match has way differmatch and is confirmed; the payment match takes its
        // bizdate from the flow's bizdate.
        assertEquals(Arrays.asList(rec, "differmatch", true, pay, "2026-12-01"), Arrays.asList(recMatch.get("billid"), recMatch.get("way"), recMatch.get("confirmed"),
                payMatch.get("billid"), new java.sql.Date(payMatch.getDate("bizdate").getTime()).toString()));
        assertEquals(2, Store.load("cas_flowconfirmlog", null).size());
    }
}
