/*
 * Tests how choosing draft bills on a pay bill or a pay apply bill builds draft info entry rows
 * and keeps totals in step. setUp adds a currency with a sign and two-digit precision, plus two
 * drafts with available amounts 300 and 200 and a standardbillamount of 0.01. amounts reads each
 * draft row's transamount and total reads the draftamttotal label, so tests check both the rows
 * and the shown sum after each edit.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import stubs.host.FormView;
import stubs.host.Host;

class CasBillDraftInfoPluginTest {
    private DynamicObject cny;
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        cny = Host.add("bd_currency", "name", "人民币", "sign", "¥", "amtprecision", 2);
        a = Host.add("cdm_draftbillf7", "name", "票A", "currency", cny.getPkValue(), "availableamount", 300, "standardbillamount", 0.01);
        b = Host.add("cdm_draftbillf7", "name", "票B", "currency", cny.getPkValue(), "availableamount", 200, "standardbillamount", 0.01);
    }

    private static List<Integer> amounts(FormView view) {
        return view.getModel().getEntryEntity("cas_draftinfo").stream().map(row -> row.getBigDecimal("transamount").intValue())
                .collect(Collectors.toList());
    }

    private static String total(FormView view) {
        return ((Label) view.getControl("draftamttotal")).getText();
    }

    @Test
    void chosenDraftsBecomeRowsAndTheirTotalPaysTheFirstRow() {
        FormView view = Host.open("cas_paybill");
        view.edit("currency", cny.getPkValue());
        // Each chosen draft adds a row whose transfer amount starts at the draft's available
        // amount.
        view.edit("draftbill", new Object[]{a.getPkValue(), b.getPkValue()});
        assertEquals(Arrays.asList(300, 200), amounts(view));
        DynamicObject row = view.getModel().getEntryEntity("cas_draftinfo").get(0);
        // The first row records the bill's currency, a log id of 0, the source bill type and
        // source row index 1.
        assertEquals(Arrays.asList(cny.getPkValue(), 0L, "cas_paybill", 1), Arrays.asList(row.getDynamicObject("paybillcurrency").getPkValue(),
                row.get("draftbilllogid"), row.get("srcbilltype"), row.get("srcbillindex")));
        // The label adds 300 and 200 and formats the sum with the currency sign and precision; the
        // first row's e_actamt takes the same 500.
        assertEquals("¥500.00", total(view));
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) view.getModel().getValue("e_actamt", 0)));

        // Clearing the selection removes every draft row and resets the total.
        view.edit("draftbill", new Object[0]);
        assertTrue(view.getModel().getEntryEntity("cas_draftinfo").isEmpty());
        assertEquals("¥0.00", total(view));
    }

    @Test
    void aSavedBillKeepsItsTransferAmountsWithinTheirRange() {
        FormView view = Host.open("cas_paybill");
        view.edit("billno", "FK1");
        view.edit("draftbill", new Object[]{a.getPkValue()});
        view.edit("transamount", 120, 0);
        view.operate("save");
        FormView again = Host.load("cas_paybill", view.getModel().getDataEntity().getPkValue());
        again.edit("draftbill", new Object[]{a.getPkValue(), b.getPkValue()});
        // After the reload, the saved 120 is kept for draft A, while the newly added draft B
        // starts at its available 200.
        assertEquals(Arrays.asList(120, 200), amounts(again));

        // 500 is out of range and is rejected with the range message. The upper bound 420 equals
        // A's available 300 plus the saved 120, and both rows keep their amounts.
        again.edit("transamount", 500, 0);
        assertEquals("error:修改后的文案为：转让金额范围为0.01~420。", again.shown().get(again.shown().size() - 1));
        assertEquals(Arrays.asList(120, 200), amounts(again));
        again.edit("transamount", 400, 0);
        // 400 is accepted, and the label shows 400 plus 200 with neither sign nor decimals, since
        // no currency was set on this bill.
        assertEquals("600", total(again));
    }

    @Test
    void aPayApplyRowTakesOnlyItsOwnDraftsAndTotal() {
        FormView view = Host.open("cas_payapplybill");
        // Adds a second pay info row, so rows 0 and 1 can each hold drafts.
        view.getModel().createNewEntryRow("cas_payinfo");
        // Row 1's entry_applyid and row 0 of the e_splitid entry share the value 77; the
        // e_payeeamount checked below sits on that e_splitid row.
        view.edit("entry_applyid", 77L, 1);
        view.edit("e_splitid", 77L, 0);
        view.edit("entry_draftbill", new Object[]{a.getPkValue()}, 0);
        view.edit("entry_draftbill", new Object[]{b.getPkValue()}, 1);
        // Re-pointing row 0 to B replaces its draft row for A. The new row comes after row 1's,
        // which gives source indexes 2 then 1.
        view.edit("entry_draftbill", new Object[]{b.getPkValue()}, 0);
        assertEquals(Arrays.asList(2, 1), view.getModel().getEntryEntity("cas_draftinfo").stream()
                .map(row -> row.get("srcbillindex")).collect(Collectors.toList()));
        // Draft row 0 now belongs to pay info row 1, so its 150 becomes that row's draft total and
        // payee amount, as well as the e_payeeamount of the row sharing 77.
        view.edit("transamount", 150, 0);
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) view.getModel().getValue("entry_draftamttotal", 1)));
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) view.getModel().getValue("entry_payeeamount", 1)));
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) view.getModel().getValue("e_payeeamount", 0)));
    }
}
