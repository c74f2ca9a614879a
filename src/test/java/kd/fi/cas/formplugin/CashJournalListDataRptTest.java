/*
 * Checks the cash journal report using two orgs, one currency and cash accounts with journal rows.
 * setUp builds this data and opens the report with both orgs chosen. One test queries the rows
 * behind a single tree node; the other walks the multi-org print flow, which repeated ticks drive,
 * and reads the print views it opens. printed() takes the form shown most recently, so the order
 * of ticks and closes decides which print view each check sees.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.report.ReportView;
import stubs.host.FormView;
import stubs.host.Host;

class CashJournalListDataRptTest {
    /**
     * The form id is shared by the open call, the permission grant and the user-setting key.
     */
    private static final String FORM = "cas_cashjournalformrpt";
    private DynamicObject head;
    private DynamicObject branch;
    private DynamicObject cny;
    private DynamicObject till;
    private ReportView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        head = Host.add("bos_org", "number", "O1", "name", "总公司");
        branch = Host.add("bos_org", "number", "O2", "name", "分公司");
        cny = Host.add("bd_currency", "number", "CNY", "name", "人民币");
        // till gets two journal rows and head's second account one, so head has three rows and
        // branch one. These are the 3 and 1 counts the print test expects.
        till = account(head);
        DynamicObject safe = account(head);
        journal("现金收款", head, till, "2026-12-01");
        journal("备用金", head, till, "2026-12-02");
        journal("保险柜", head, safe, "2026-12-03");
        journal("分公司收款", branch, account(branch), "2026-12-04");
        view = (ReportView) Host.open(FORM);
        // Both orgs are selected so that the print flow has two orgs to cover.
        view.edit("org", Arrays.asList(head.getPkValue(), branch.getPkValue()));
    }

    private DynamicObject account(DynamicObject org) {
        // Every account is open (closestatus "0") and holds the one currency as a list of keys.
        return Host.add("cas_accountcash", "name", "现金", "org", org.getPkValue(), "closestatus", "0", "currency", Arrays.asList(cny.getPkValue()));
    }

    private void journal(String description, DynamicObject org, DynamicObject account, String day) {
        Host.add("cas_cashjournal", "org", org.getPkValue(), "accountcash", account.getPkValue(), "currency", cny.getPkValue(),
                "bookdate", Date.valueOf(day), "description", description, "debitamount", BigDecimal.TEN, "creditamount", BigDecimal.ZERO);
    }

    /**
     * Resolves the page id of the last entry in shownForms to its view; with nothing shown, get
     * throws an index exception.
     */
    private FormView printed() {
        List<FormShowParameter> shown = view.shownForms();
        return view.getView(shown.get(shown.size() - 1).getPageId());
    }

    @Test
    void aTreeNodesQueryListsThatAccountsJournalRows() throws Throwable {
        // A node key joins the org, account and currency keys with underscores; keys 1, 5 and 3
        // give "1_5_3". Only till's two rows come back, in the order they were added, and the safe
        // account's row is left out.
        List<DynamicObject> rows = view.query(head.getPkValue() + "_" + till.getPkValue() + "_" + cny.getPkValue());
        assertEquals(Arrays.asList("现金收款", "备用金"), rows.stream().map(row -> row.getString("description")).collect(Collectors.toList()));
        // The first row carries the org's name and the account's key.
        assertEquals(Arrays.asList("总公司", till.getPkValue()), Arrays.asList(rows.get(0).get("orgname"), rows.get(0).get("acctid")));
    }

    @Test
    void printAllPrintsEachOrgsRowsWithItsProgress() throws Throwable {
        // User 1 gets the named permission item on both orgs, and the user setting supplies a
        // print template id.
        Host.grant(1L, "cas", FORM, "4FSLZMX5JTT1", head.getPkValue(), branch.getPkValue());
        Host.add("bos_usersetting", "user", 1L, "key", FORM + "_printsetting", "value", "{\"templateid\":\"T1\"}");
        // A full query runs first, so the report has rows before the print button is clicked.
        view.query(null);
        view.itemClick("toolbarap", "printbar");
        // The first print view is read after three ticks and closed, and one more tick opens the
        // second.
        view.tick("multiorgsprint_bar");
        view.tick("multiorgsprint_bar");
        view.tick("multiorgsprint_bar");
        FormView first = printed();
        first.close();
        view.tick("multiorgsprint_bar");
        FormView second = printed();
        // Compared as sets, so the check holds whichever org prints first. Each pair is an org key
        // with its row count.
        assertEquals(new HashSet<>(Arrays.asList(head.getPkValue() + ":3", branch.getPkValue() + ":1")), new HashSet<>(Arrays.asList(
                first.getModel().getValue("orgids") + ":" + first.getModel().getValue("rowcount"),
                second.getModel().getValue("orgids") + ":" + second.getModel().getValue("rowcount"))));
        // Each print view's progress message ends with its place among the two orgs.
        assertTrue(first.shown().stream().anyMatch(text -> text.endsWith("组织的日记账（第1家/共2家）")));
        assertTrue(second.shown().stream().anyMatch(text -> text.endsWith("组织的日记账（第2家/共2家）")));
    }
}
