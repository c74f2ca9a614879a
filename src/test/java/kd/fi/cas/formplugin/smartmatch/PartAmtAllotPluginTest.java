/*
 * Checks the part-amount allocation form, cas_partamtallot. Each test seeds the host with a
 * currency, bank transaction details that carry a credit amount, and receipt bills that carry an
 * unmatched amount. It opens the form with their ids as custom parameters and drives autofill or
 * the OK button. It reads results from the form's entry rows and, after confirming, from the
 * stored match and confirm-log records.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class PartAmtAllotPluginTest {
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        cny = Host.add("bd_currency", "number", "CNY");
    }

    /**
     * The flow number is "F" plus the amount, and its business date is the one the confirm test
     * expects on each match. The pk stays an Object so that open can put the list straight into a
     * JSONArray.
     */
    private Object flow(String amount) {
        return Host.add("bei_transdetail_cas", "billno", "F" + amount, "currency", cny.getPkValue(), "creditamount", new BigDecimal(amount),
                "bankcheckflag", "CK", "bizdate", java.sql.Date.valueOf("2026-12-01")).getPkValue();
    }

    /**
     * The bill number is "R" plus the amount, so bills of equal amount share a number, as the
     * three "R40" rows show.
     */
    private String bill(String amount) {
        return Host.add("cas_recbill", "billno", "R" + amount, "currency", cny.getPkValue(), "unmatchamt", new BigDecimal(amount)).getPkValue().toString();
    }

    private FormView open(List<Object> flows, List<String> bills) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_partamtallot");
        parameter.setCustomParam("transDetailType", true);
        // Arrays.asList(bills.toArray()) turns the List<String> into the List<Object> that the
        // fastjson JSONArray constructor takes.
        parameter.setCustomParam("bizBillId", new JSONArray(Arrays.asList(bills.toArray())));
        parameter.setCustomParam("bizBillKey", "list_cas_recbill");
        parameter.setCustomParam("transDetailId", new JSONArray(flows));
        return Host.open(parameter, null);
    }

    /**
     * Values keep their scale, so 33.33 and 100.00 keep two decimals, and the last value is the
     * total row.
     */
    private static List<String> received(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getBigDecimal("receiveamt").toPlainString()).collect(Collectors.toList());
    }

    /**
     * Each bill gets a row, followed by a locked total row with an empty bill number and the
     * unmatched sum 40 × 3 = 120. Autofill splits the flow's 100 by each bill's share of 120: 100
     * × 40 / 120 = 33.333…, which gives 33.33 for the first two rows, and the last row takes 100 −
     * 66.66 = 33.34.
     */
    @Test
    void aFlowIsSplitOverItsBillsByUnmatchedAmountTheLastTakingTheRest() {
        FormView view = open(Arrays.asList(flow("100")), Arrays.asList(bill("40"), bill("40"), bill("40")));
        assertEquals(Arrays.asList("R40", "R40", "R40", ""), view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        assertEquals("合计", view.getModel().getValue("detailseq", 3));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) view.getModel().getValue("unmatchamtrec", 3)));
        assertTrue(((EntryGrid) view.getControl("entryentity")).isRowLock(3));
        view.itemClick("advcontoolbarap", "autofill");
        assertEquals(Arrays.asList("33.33", "33.33", "33.34", "100.00"), received(view));

        // With flows of 100 and 50 over bills of 90 and 60, each flow is split 90:60 (100 gives 60
        // and 40, 50 gives 30 and 20). Each bill receives exactly its unmatched amount, and the
        // total row reads 150.00.
        FormView several = open(Arrays.asList(flow("100"), flow("50")), Arrays.asList(bill("90"), bill("60")));
        several.itemClick("advcontoolbarap", "autofill");
        assertEquals(Arrays.asList("20.00", "30.00", "40.00", "60.00", "150.00"), received(several));
        Map<String, BigDecimal> details = new HashMap<>();
        details.put("d1", new BigDecimal("100"));
        Map<String, BigDecimal> bills = new HashMap<>();
        bills.put("b1", new BigDecimal("40"));
        bills.put("b2", new BigDecimal("60"));
        // Keys are "detail,bill", and 100 over bills of 40 and 60 gives 40.00 for d1,b1.
        // assertEquals on BigDecimal also compares scale, so 40 would fail.
        assertEquals(new BigDecimal("40.00"), PartAmtAllotPlugin.getRecMatchAmtMap(details, bills).get("d1,b1"));
    }

    /**
     * The OK checks are met one at a time: first blank receive amounts, then a bill over its
     * unmatched amount (100.00 against 40.00, with row 1 still blank), then a total that differs
     * from the flows' total (30 against 100). With 30 and 70 every check passes, and the form
     * closes and returns the bill key.
     */
    @Test
    void confirmingNeedsEveryRowEachFlowsAmountAndNoBillOverItsUnmatchedAmount() {
        FormView view = open(Arrays.asList(flow("100")), Arrays.asList(bill("40"), bill("80")));
        view.click("btnok");
        assertTrue(view.shown().contains("tip:请填写所有行的本次接收金额。"));
        view.edit("receiveamt", new BigDecimal("100"), 0);
        view.click("btnok");
        assertTrue(view.shown().contains("tip:业务单据“R40”本次接收金额合计“100.00”已经超过其未匹配金额合计“40.00”，请检查修改。"));
        view.edit("receiveamt", new BigDecimal("30"), 0);
        view.click("btnok");
        assertTrue(view.shown().contains("tip:本次接收金额合计必须等于交易明细金额合计，请检查修改。"));
        view.edit("receiveamt", new BigDecimal("70"), 1);
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals("list_cas_recbill", view.getReturnData());
        List<DynamicObject> matches = Store.load("bei_intelrec", null);
        // Stripping trailing zeros and sorting as text makes the check independent of stored scale
        // and load order.
        assertEquals(Arrays.asList("30", "70"), matches.stream().map(m -> m.getBigDecimal("amount").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList()));
        // Only the first match is checked, and rebuilding its bizdate as java.sql.Date makes
        // toString give the day alone.
        assertEquals(Arrays.asList("handmatch", "rec", "2026-12-01"), Arrays.asList(matches.get(0).get("way"), matches.get(0).get("direction"),
                new java.sql.Date(matches.get(0).getDate("bizdate").getTime()).toString()));
        assertEquals(2, Store.load("cas_flowconfirmlog", null).size());
    }
}
