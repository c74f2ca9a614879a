/*
 * Tests the cas_bankunreach report: its choice between querying by org or by opening org, its
 * pickers, and its check that orgs have started bank reconciliation by the end date. setUp builds
 * three orgs with different bank and accounting flags, logs in with the accounting-only org as the
 * current org, and grants the user all three orgs on the report. Switching queryorgtype swaps
 * which org field is shown and filled, and the pickers follow the field in use.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import stubs.host.Host;

class BankUnreachFormRptTest {
    /**
     * Passed as-is to Host.grant alongside the three orgs.
     */
    private static final String QUERY = "47150e89000000ac";
    private DynamicObject bankOrg;
    private DynamicObject acctOrg;
    private DynamicObject other;

    @BeforeEach
    void setUp() {
        Host.reset();
        // bankOrg is both a bank and an accounting org, acctOrg is accounting only and other is
        // bank only; these flags decide which org appears in which picker.
        bankOrg = Host.add("bos_org", "number", "O1", "fisbank", true, "fisaccounting", true);
        acctOrg = Host.add("bos_org", "number", "O2", "fisaccounting", true);
        other = Host.add("bos_org", "number", "O3", "fisbank", true);
        // The second login argument makes acctOrg the current org, which later becomes the default
        // opening org.
        Host.login(1L, acctOrg.getLong("id"));
        Host.grant(1L, "cas", "cas_bankunreach", QUERY, bankOrg.getPkValue(), acctOrg.getPkValue(), other.getPkValue());
    }

    private static List<Object> ids(Object value) {
        return ((DynamicObjectCollection) value).stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theQueryOrgTypeShowsItsOrgFieldWithTheDefaultOrgAndClearsTheOther() {
        ReportView view = (ReportView) Host.open("cas_bankunreach");
        // In the default org mode, the org field starts with bankOrg and the opening org field is
        // hidden.
        assertEquals(Collections.singletonList(bankOrg.getPkValue()), ids(view.getModel().getValue("org")));
        assertFalse(view.isVisible("openorg"));
        // Switching to openorg fills the opening org with the login org, empties org and swaps the
        // visibility of the two fields.
        view.edit("queryorgtype", "openorg");
        assertEquals(Collections.singletonList(acctOrg.getPkValue()), ids(view.getModel().getValue("openorg")));
        assertTrue(ids(view.getModel().getValue("org")).isEmpty());
        assertTrue(view.isVisible("openorg") && !view.isVisible("org"));
        view.edit("currency", Host.add("bd_currency").getPkValue());
        // Changing the opening org clears a currency chosen earlier.
        view.edit("openorg", Collections.singletonList(bankOrg.getPkValue()));
        assertNull(view.getModel().getValue("currency"));
    }

    @Test
    void thePickersListTheAuthorisedAccountingOrgsAndTheAccountsUsedOrOpenedByTheOrgs() {
        DynamicObject used = Host.add("bd_accountbanks", "bankaccountnumber", "6001");
        DynamicObject opened = Host.add("bd_accountbanks", "bankaccountnumber", "6002", "openorg", acctOrg.getPkValue());
        // used is linked to bankOrg only through a row in the use-org table, while opened names
        // acctOrg directly as its opening org.
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", used.getPkValue(), bankOrg.getPkValue());
        ReportView view = (ReportView) Host.open("cas_bankunreach");
        // In org mode the account picker offers accounts used by the orgs; after the switch it
        // offers accounts opened by them.
        assertEquals(Collections.singletonList(used.getPkValue()), pks(view.f7("accountbank", 0)));
        view.edit("queryorgtype", "openorg");
        // The opening org picker lists the granted accounting orgs, so other, which is not an
        // accounting org, is left out.
        assertEquals(Arrays.asList(bankOrg.getPkValue(), acctOrg.getPkValue()), pks(view.f7("openorg", 0)));
        assertEquals(Collections.singletonList(opened.getPkValue()), pks(view.f7("accountbank", 0)));
        ((BasedataEdit) view.getControl("openorg")).setQFilter(new QFilter("number", "=", "O3"));
        assertEquals(Collections.singletonList(other.getPkValue()), pks(view.f7("openorg", 0)));
    }

    @Test
    void aQueryNeedsAnOrgWithBankReconciliationStartedByTheEndDate() throws Throwable {
        Host.add("cas_cashmgtinit", "org", bankOrg.getPkValue(), "recstartdate", Date.valueOf("2026-12-01"));
        ReportView view = (ReportView) Host.open("cas_bankunreach");
        // other has no init and the end date is after bankOrg's start, so the query still runs,
        // and a tip says some orgs were filtered out.
        view.edit("org", Arrays.asList(bankOrg.getPkValue(), other.getPkValue()));
        view.edit("enddate", Date.valueOf("2026-12-31"));
        assertTrue(view.query(null) != null);
        assertTrue(view.shown().contains("tip:查询范围内部分组织未启用银企对账功能或截止日期小于对账启用期间，系统已自动过滤。当前查询结果仅为有效数据。"));
        // Moving the end date before bankOrg's start leaves no usable org, so query returns null
        // and an error is shown.
        view.edit("enddate", Date.valueOf("2026-11-30"));
        assertNull(view.query(null));
        assertTrue(view.shown().contains("error:当前查询范围内的组织均未启用银企对账功能或截止日期早于对账启用期间，不支持查询未达账项。"));
    }
}
