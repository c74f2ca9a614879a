/*
 * Drives the print-all action of the bank journal report. The action prints the queried rows one
 * org at a time as the progress bar ticks. setUp gives the head org two journal rows and the
 * branch one, and grants the print permission only for head. template() stores the user's chosen
 * print template as a user setting, which print-all reads. The tests cover a full run, each
 * refusal message, and a run that finds no rows.
 */
package kd.fi.cas.formplugin.journalprintall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.report.ReportView;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class JournalPrintFormPluginTest {
    private static final String FORM = "cas_bankjournalformrpt";
    private DynamicObject head;
    private DynamicObject branch;
    private ReportView view;

    @BeforeEach
    void setUp() throws Throwable {
        Host.reset();
        Host.login(1L);
        head = Host.add("bos_org", "number", "O1", "name", "总公司");
        branch = Host.add("bos_org", "number", "O2", "name", "分公司");
        // Permission is granted only for head, so a report opened for branch alone is refused
        // later.
        Host.grant(1L, "cas", FORM, "4FSLZMX5JTT1", head.getPkValue());
        // head appears twice in this array, so it gets two accounts and two journal rows and
        // branch gets one. These give the row counts 2 and 1 asserted later.
        for (DynamicObject org : new DynamicObject[]{head, branch, head}) {
            DynamicObject account = Host.add("bd_accountbanks", "org", org.getPkValue());
            Host.add("cas_bankjournal", "org", org.getPkValue(), "accountbank", account.getPkValue(), "bookdate", Date.valueOf("2026-12-01"),
                    "debitamount", BigDecimal.ONE);
        }
        view = open(head, branch);
    }

    /**
     * Opens a fresh report, sets its org filter to the given orgs' keys and runs the query, so
     * printing always starts from queried rows.
     */
    private ReportView open(DynamicObject... orgs) throws Throwable {
        ReportView report = (ReportView) Host.open(FORM);
        report.edit("org", Arrays.stream(orgs).map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        report.query(null);
        return report;
    }

    /**
     * Deletes every user setting first so only one print setting exists. It then stores the
     * template id as JSON under the form id plus _printsetting.
     */
    private static void template(String id) {
        Store.delete("bos_usersetting", null);
        Host.add("bos_usersetting", "user", 1L, "key", FORM + "_printsetting", "value", "{\"templateid\":\"" + id + "\"}");
    }

    /**
     * Returns the view of the form shown most recently, which is the print preview opened by the
     * latest tick.
     */
    private FormView printed() {
        List<FormShowParameter> shown = view.shownForms();
        return view.getView(shown.get(shown.size() - 1).getPageId());
    }

    @Test
    void printAllPrintsEachOrgsRowsInTurnUntilTheBarStops() {
        template("T1");
        view.itemClick("toolbarap", "printbar");
        view.tick("multiorgsprint_bar");
        view.tick("multiorgsprint_bar");
        view.tick("multiorgsprint_bar");
        // The first preview is expected only after the third tick.
        FormView first = printed();
        // While the first preview is still open, a further tick must show no new form. The next
        // org is printed only after that preview closes.
        view.tick("multiorgsprint_bar");
        assertEquals(1, view.shownForms().size());
        first.close();
        view.tick("multiorgsprint_bar");
        FormView second = printed();
        second.close();
        assertEquals(Arrays.asList(FORM, "T1"), Arrays.asList(first.getModel().getValue("formid"), first.getModel().getValue("templateid")));
        // The orgs may print in either order, so the org:rowcount pairs are compared as sets: head
        // with 2 rows and branch with 1.
        assertEquals(new HashSet<>(Arrays.asList(head.getPkValue() + ":2", branch.getPkValue() + ":1")), new HashSet<>(Arrays.asList(
                first.getModel().getValue("orgids") + ":" + first.getModel().getValue("rowcount"),
                second.getModel().getValue("orgids") + ":" + second.getModel().getValue("rowcount"))));
        // The second preview reports its place in the run, here org 2 of 2.
        assertTrue(second.shown().stream().anyMatch(text -> text.endsWith("组织的日记账（第2家/共2家）")));
        view.tick("multiorgsprint_bar");
        view.tick("multiorgsprint_bar");
        // With no org left, two more ticks stop the bar.
        assertFalse(((ProgressBar) view.getControl("multiorgsprint_bar")).isStarted());
    }

    @Test
    void printAllIsRefusedWithoutRightTemplateOrWhileRunningAndStopsWithoutRows() throws Throwable {
        view.itemClick("toolbarap", "printbar");
        // With no template stored, print-all asks for one to be set.
        assertTrue(view.shown().contains("tip:请设置打印模板"));
        // T9 gets a type-A record in both template tables and is refused. T8 below gets one in
        // bos_manageprinttpl only and is refused too, so the message appears twice.
        Host.add("bos_printtpl", "id", "T9");
        Host.add("bos_manageprinttpl", "printtplid", "T9", "type", "A");
        Host.add("bas_manageprinttpl", "printtplid", "T9", "type", "A");
        template("T9");
        view.itemClick("toolbarap", "printbar");
        assertTrue(view.shown().contains("tip:请将打印设置为模板类型为新模板的打印模板后，再使用打印所有功能"));
        Host.add("bos_printtpl", "id", "T8");
        Host.add("bos_manageprinttpl", "printtplid", "T8", "type", "A");
        template("T8");
        view.itemClick("toolbarap", "printbar");
        assertEquals(2, view.shown().stream().filter("tip:请将打印设置为模板类型为新模板的打印模板后，再使用打印所有功能"::equals).count());
        template("T1");
        view.itemClick("toolbarap", "printbar");
        // A second click while a run is in progress gives the in-progress tip.
        view.itemClick("toolbarap", "printbar");
        assertTrue(view.shown().contains("tip:打印任务正在进行中，请稍后"));
        // clearprintstatus ends the run, so the next click starts without adding that tip again
        // and the count stays 1.
        view.itemClick("toolbarap", "clearprintstatus");
        view.itemClick("toolbarap", "printbar");
        assertEquals(1, view.shown().stream().filter("tip:打印任务正在进行中，请稍后"::equals).count());
        // branch has no print permission, so this is an error rather than a tip.
        ReportView unpermitted = open(branch);
        unpermitted.itemClick("toolbarap", "printbar");
        assertTrue(unpermitted.shown().contains("error:无“银行日记账”的“打印所有”权限，请联系管理员。"));
    }

    @Test
    void printAllWithoutRowsSaysSoAndLetsANewPrintStart() throws Throwable {
        template("T1");
        // This org has permission but no journal rows.
        DynamicObject none = Host.add("bos_org", "name", "空组织");
        Host.grant(1L, "cas", FORM, "4FSLZMX5JTT1", none.getPkValue());
        ReportView empty = open(none);
        empty.itemClick("toolbarap", "printbar");
        empty.tick("multiorgsprint_bar");
        empty.tick("multiorgsprint_bar");
        // Two ticks are enough for the empty run to report that there is nothing to print.
        assertTrue(empty.shown().contains("error:没有需要打印的数据"));
        empty.itemClick("toolbarap", "printbar");
        // The empty run has ended, so a new print starts without the in-progress tip.
        assertFalse(empty.shown().contains("tip:打印任务正在进行中，请稍后"));
    }
}
