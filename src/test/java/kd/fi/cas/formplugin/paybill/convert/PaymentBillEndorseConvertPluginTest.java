/*
 * Tests converting a saved payment bill into an endorsement through the "cas_pay_endorse"
 * conversion. The in-memory host holds all data, and Host.reset in setUp clears it before each
 * test. draft() stores registered receivable drafts, endorse() saves a payment bill that carries
 * drafts and transfer rows and then converts it, and column() reads one field from every row of
 * the result. The first test covers paper drafts, including drafts split from another company and
 * the shortage error. The second covers electronic drafts, where the org's iselectronicbill
 * parameter is on.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import stubs.host.Host;

class PaymentBillEndorseConvertPluginTest {
    /**
     * payer owns the payment bill and receives the endorsement; other is a second org whose drafts
     * reach payer only as split copies that point back through sourcedraft.
     */
    private Object payer;
    private Object other;
    private Object paper;
    private Object electronic;
    private Object user;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        payer = Host.add("bos_org", "name", "付款方").getPkValue();
        other = Host.add("bos_org", "name", "下属公司").getPkValue();
        paper = Host.add("cdm_billtype", "name", "纸票", "billmedium", "1").getPkValue();
        electronic = Host.add("cdm_billtype", "name", "电票", "billmedium", "2").getPkValue();
        user = Host.add("bos_user", "name", "出纳").getPkValue();
    }

    /**
     * The defaults set available amount equal to face amount, and the extra pairs are appended
     * after them; the N3 draft relies on its later rptype value replacing the receivebill default.
     */
    private Object draft(String number, Object company, Object type, int amount, Object... more) {
        List<Object> fields = new java.util.ArrayList<>(Arrays.asList("draftbillno", number, "company", company, "draftbilltype", type,
                "rptype", "receivebill", "draftbillstatus", "registered", "amount", amount, "availableamount", amount));
        fields.addAll(Arrays.asList(more));
        return Host.add("cdm_draftbillf7", fields.toArray()).getPkValue();
    }

    /**
     * bizdate is fixed so the test can compare it with bizfinishdate on the result; the deprecated
     * Date constructor counts years from 1900 and months from zero.
     */
    private DynamicObject endorse(Object[] drafts, Object[][] draftRows) {
        Object bill = Host.add("cas_paybill", "org", payer, "modifier", user, "bizdate", new Date(126, 2, 3), "draftbill", drafts,
                "cas_draftinfo", draftRows).getPkValue();
        return Host.convert("cas_pay_endorse", bill).get(0).getModel().getDataEntity();
    }

    private static List<Object> column(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("entrys").stream().map(row -> {
            Object value = row.get(field);
            // References are reduced to primary keys and BigDecimals to ints, so a column such as
            // billamt compares equal to a plain list like (80, 50).
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value instanceof java.math.BigDecimal
                    ? ((java.math.BigDecimal) value).intValue() : value;
        }).collect(Collectors.toList());
    }

    @Test
    void theOwnDraftsAndThoseSplitFromOtherCompaniesAreEndorsed() {
        Object own = draft("N1", payer, paper, 100);
        Object foreign = draft("N2", other, paper, 50);
        // N3 is a payable draft; it is passed in draftbill but has no transfer row, and it never
        // reaches the result.
        Object payable = draft("N3", payer, paper, 10, "rptype", "paybill");
        // This split copy of N2, now owned by payer with sourcedraft set to foreign, is what the
        // endorsement uses in place of the foreign draft itself.
        Object split = draft("N2", payer, paper, 50, "sourcedraft", foreign);
        DynamicObject endorsement = endorse(new Object[]{own, foreign, payable},
                new Object[][]{{"draftbillinfo", own, "transamount", 80, "draftbilllogid", 7L}, {"draftbillinfo", foreign, "transamount", 50}});
        assertEquals(Arrays.asList(own, split), column(endorsement, "draftbill"));
        // billamt comes from transamount and not from face value: 80 for the 100 own draft, and 50
        // for the split.
        assertEquals(Arrays.asList(80, 50), column(endorsement, "billamt"));
        // The own draft keeps its previous status; the split row gets an empty oldstatus.
        assertEquals(Arrays.asList("registered", ""), column(endorsement, "oldstatus"));
        // draftbilllogid 7 carries over to billlogid, and a row without one gets 0.
        assertEquals(Arrays.asList(7L, 0L), column(endorsement, "billlogid"));
        // The amount 130 is 80 + 50, and draftcount counts the two rows; modifier comes from the
        // payment bill and drafttype from the paper type.
        assertEquals(Arrays.asList("747565928803545088", 130, 2, user, paper), Arrays.asList(endorsement.get("billtype"),
                endorsement.getBigDecimal("amount").intValue(), endorsement.get("draftcount"), endorsement.getDynamicObject("modifier").getPkValue(),
                endorsement.getDynamicObject("drafttype").getPkValue()));
        assertEquals(new Date(126, 2, 3), endorsement.get("bizfinishdate"));
        assertEquals(Arrays.asList(false, false), column(endorsement, "isneedsplit"));

        // The only split of N4 holds 40, which is less than the 60 transfer, so conversion fails
        // with the shortage message.
        Object short1 = draft("N4", other, paper, 60);
        draft("N4", payer, paper, 40, "sourcedraft", short1);
        assertEquals("调度背书生成的应收票据不足。", assertThrows(KDBizException.class,
                () -> endorse(new Object[]{short1}, new Object[][]{{"draftbillinfo", short1, "transamount", 60}})).getMessage());
        // foreign has a split, but lost has none, and that is enough to raise the same shortage
        // error.
        Object lost = draft("N5", other, paper, 70);
        assertEquals("调度背书生成的应收票据不足。", assertThrows(KDBizException.class, () -> endorse(new Object[]{foreign, lost},
                new Object[][]{{"draftbillinfo", foreign, "transamount", 50}, {"draftbillinfo", lost, "transamount", 70}})).getMessage());
    }

    @Test
    void electronicDraftsTakeTheRegisteredReceivablesAndMarkPartialRows() {
        Host.add("bos_appparam", "app", "app-cdm", "org", payer, "name", "iselectronicbill", "value", "true");
        Object own = draft("E1", payer, electronic, 100);
        // This registered child of E1, status C, with 80, is taken as the second row; the next
        // copy also has a subbillrange, and the expected rows leave it out.
        Object child = draft("E1", payer, electronic, 80, "billstatus", "C");
        draft("E1", payer, electronic, 80, "subbillrange", "1,80", "billstatus", "C");
        DynamicObject endorsement = endorse(new Object[]{own}, new Object[][]{{"draftbillinfo", own, "transamount", 80}});
        assertEquals(Arrays.asList(own, child), column(endorsement, "draftbill"));
        // Only the partially transferred source row (80 of 100) is marked as needing a split; the
        // total of 160 adds both rows' 80.
        assertEquals(Arrays.asList(true, false), column(endorsement, "isneedsplit"));
        assertEquals(160, endorsement.getBigDecimal("amount").intValue());

        Host.add("bos_appparam", "app", "app-cdm", "org", other, "name", "iselectronicbill", "value", "true");
        // The other org has electronic drafts on but no registered child of E9, so conversion
        // throws.
        Object unregistered = draft("E9", other, electronic, 90);
        assertThrows(KDBizException.class, () -> endorse(new Object[]{unregistered}, new Object[][]{{"draftbillinfo", unregistered, "transamount", 90}}));
    }
}
