/*
 * Exercises the bank statement download form, opened with a defaultorg custom parameter and
 * optionally from a parent list view. setUp creates a bank org with one account and a cash
 * management init record for it; that record is what separates an accepted default org from the
 * uninitialised orgs the tests add. Tests drive field edits and the download operation. They then
 * read back model values, the messages collected by view.shown() and, after a download, the saved
 * statements and the parent list's messages.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.util.DateUtils;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class BankStatementDownloadEditTest {
    private DynamicObject org;
    private DynamicObject account;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司", "fisbank", true);
        account = Host.add("bd_accountbanks", "name", "基本户", "org", org.getPkValue());
        Host.add("cas_cashmgtinit", "org", org.getPkValue());
    }

    /**
     * Parent may be null for a stand-alone form; passing a list view makes the download report
     * back to that list.
     */
    private FormView open(FormView parent, Object defaultOrg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_bankstatementdownload");
        parameter.setCustomParam("defaultorg", defaultOrg);
        return Host.open(parameter, parent);
    }

    /**
     * The org field holds several base data values, so each org id sits in the fbasedataid_id
     * column of a collection row.
     */
    private static List<Object> orgs(FormView view) {
        return ((DynamicObjectCollection) view.getModel().getValue("org")).stream()
                .map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void aNewDownloadEndsTodayForTheDefaultOrgIfInitialised() {
        FormView view = open(null, org.getPkValue());
        assertEquals(Collections.singletonList(org.getPkValue()), orgs(view));
        // The default end date is checked as not before DateUtils.getCurrentDate(), so a value
        // equal to it passes.
        assertTrue(!((Date) view.getModel().getValue("enddate")).before(DateUtils.getCurrentDate()));
        // An org without an init record is not put into the org field.
        assertTrue(orgs(open(null, Host.add("bos_org", "name", "未初始化").getPkValue())).isEmpty());
    }

    @Test
    void changingTheOrgClearsTheAccountsAndAFutureEndDateIsRefused() {
        FormView view = open(null, org.getPkValue());
        view.edit("accountbank", new Object[]{account.getPkValue()});
        // The deprecated Date constructor counts years from 1900 and months from zero.
        view.edit("begindate", new Date(126, 0, 1));
        // Editing the org list clears both the chosen accounts and the begin date, even when the
        // new list still contains the current org.
        view.edit("org", new Object[]{org.getPkValue(), Host.add("bos_org", "name", "分公司").getPkValue()});
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("accountbank")).isEmpty());
        assertNull(view.getModel().getValue("begindate"));

        Date end = (Date) view.getModel().getValue("enddate");
        // A date one day (86400000 ms) past now is rejected. The end date keeps its old value, and
        // the only message shown is the error.
        view.edit("enddate", new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(end, view.getModel().getValue("enddate"));
        assertEquals(Collections.singletonList("error:结束日期不得晚于当前日期。"), view.shown());
    }

    @Test
    void aDownloadNeedsItsOrgAndAnOrderedDateRange() {
        // Each download call yields exactly one message, in a fixed order: missing org, missing
        // begin date, missing end date, then a begin date after the end date. Each edit in between
        // repairs the previous fault so that the next message appears.
        FormView view = open(null, Host.add("bos_org", "name", "未初始化").getPkValue());
        view.operate("download");
        view.edit("org", new Object[]{org.getPkValue()});
        view.operate("download");
        view.edit("begindate", new Date());
        view.edit("enddate", null);
        view.operate("download");
        // The end date is set before the begin date, which gives the ordering error.
        view.edit("enddate", new Date(126, 0, 1));
        view.operate("download");
        assertEquals(Arrays.asList("error:请选择组织。", "error:请选择开始日期。", "error:请选择结束日期。", "error:开始日期不能晚于结束日期。"),
                view.shown());
    }

    @Test
    void aDownloadSavesTheBankRecordsAndTellsTheList() {
        // Two transaction details fall on or after the begin date and one is a year earlier, so
        // only two statements are expected.
        Host.add("bei_transdetail", "accountbank", account.getPkValue(), "bizdate", new Date(126, 0, 5), "debitamount", 10);
        Host.add("bei_transdetail", "accountbank", account.getPkValue(), "bizdate", new Date(126, 0, 6), "creditamount", 20);
        Host.add("bei_transdetail", "accountbank", account.getPkValue(), "bizdate", new Date(125, 0, 6), "creditamount", 30);
        ListView list = Host.list("bos_list", "cas_bankstatement");
        FormView view = open(list, org.getPkValue());
        view.edit("begindate", new Date(126, 0, 1));
        view.operate("download");
        assertEquals(2, Store.load("cas_bankstatement", null).size());
        // The list is told to refresh and then receives the summary: one account, two records
        // downloaded, none failed. The download form then closes itself.
        assertEquals(Arrays.asList("refresh", "success:共1个银行账户，下载成功2笔记录，失败0笔记录。"), list.shown());
        assertTrue(view.isClosed());
    }

    @Test
    void pickersOfferInitialisedGrantedOrgsAndTheirAccounts() {
        // Besides the initialised org, one org has no init and is never granted, and another is
        // granted but has no init record.
        Host.add("bos_org", "name", "未初始化", "fisbank", true);
        DynamicObject other = Host.add("bos_org", "name", "分公司", "fisbank", true);
        Host.add("bd_accountbanks", "name", "分公司户", "org", other.getPkValue());
        FormView view = open(null, org.getPkValue());
        // Before any grant the org picker is empty.
        assertTrue(view.f7("org", 0).isEmpty());
        Host.grant(1L, "cas", "cas_bankstatement", "4730fc9f000007ae", org.getPkValue(), other.getPkValue());
        // Of the two granted orgs, only the one with an init record is offered.
        assertEquals(Collections.singletonList(org.getPkValue()), pks(open(null, org.getPkValue()).f7("org", 0)));
        assertEquals(Collections.singletonList(account.getPkValue()), pks(view.f7("accountbank", 0)));
        // With no org chosen, the account picker offers the accounts of both orgs.
        view.edit("org", null);
        assertEquals(2, view.f7("accountbank", 0).size());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
