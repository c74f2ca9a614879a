/*
 * Drives the bank journal report through the test host. setUp seeds one org, a CNY currency, two
 * bank accounts and six journals, then opens the report with the org and a one-month date range.
 * Each test narrows or reorders that query. The journal helper fills the fields the assertions
 * read back, and billnos reduces result rows to their bill numbers so the expected order can be
 * compared directly. Host.reset runs first in setUp, so every test starts from the same six
 * journals.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import stubs.host.Host;

class BankJournalListDataRptTest {
    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject cny;
    private ReportView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1", "name", "总公司");
        cny = Host.add("bd_currency", "number", "CNY");
        account = Host.add("bd_accountbanks", "bankaccountnumber", "6222", "org", org.getPkValue());
        DynamicObject other = Host.add("bd_accountbanks", "bankaccountnumber", "6223", "org", org.getPkValue());
        // J1 to J4 sit on the chosen account inside the range, J5 falls in the month before it and
        // J6 uses the second account; this is how each test tells date, account and amount
        // filtering apart.
        journal("J1", account, "2026-12-01", "50", "0");
        journal("J2", account, "2026-12-02", "150", "0");
        journal("J3", account, "2026-12-03", "0", "30");
        journal("J4", account, "2026-12-05", "80", "0");
        journal("J5", account, "2026-11-01", "10", "0");
        journal("J6", other, "2026-12-04", "20", "0");
        view = (ReportView) Host.open("cas_bankjournalformrpt");
        view.edit("org", Collections.singletonList(org.getPkValue()));
        view.edit("begindate", Date.valueOf("2026-12-01"));
        view.edit("enddate", Date.valueOf("2026-12-31"));
    }

    private void journal(String billno, DynamicObject acct, String day, String debit, String credit) {
        Host.add("cas_bankjournal", "billno", billno, "org", org.getPkValue(), "openorg", org.getPkValue(), "accountbank", acct.getPkValue(),
                "currency", cny.getPkValue(), "bookdate", Date.valueOf(day), "debitamount", new BigDecimal(debit),
                "creditamount", new BigDecimal(credit), "bankcheckflag", "F-" + billno, "tracedate", Date.valueOf(day));
    }

    private List<String> billnos(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Sets the three amount filter fields together; a null amount leaves the filter incomplete,
     * which the second test expects to filter nothing.
     */
    private void amountFilter(String field, String type, String amount) {
        view.edit("filter_amttype", field);
        view.edit("filter_type", type);
        view.edit("filter_amt", amount == null ? null : new BigDecimal(amount));
    }

    @Test
    void theRowsPassTheAmountFilterInTheChosenOrderWithTheBankColumns() throws Throwable {
        // Debit below 100 keeps J1 (50), J4 (80) and J6 (20). J2 (150) fails it and J5 is outside
        // the dates, and J3, whose debit is zero, is not expected either.
        amountFilter("debitamount", "<", "100");
        // A custom sort row on bookdate descending orders the remaining rows latest first: J4,
        // then J6, then J1.
        view.getModel().createNewEntryRow("customsortentry");
        view.edit("fieldcombo", "bookdate", 0);
        view.edit("sortcombo", "desc", 0);
        List<DynamicObject> rows = view.query(null);
        assertEquals(Arrays.asList("J4", "J6", "J1"), billnos(rows));
        DynamicObject j1 = rows.get(2);
        // The bank columns come from the journal: batchno from bankcheckflag, bankno from the
        // account key and openorgname from the org name. tracedate is rewrapped as java.sql.Date
        // so the equality check compares the same type.
        assertEquals(Arrays.asList("F-J1", account.getPkValue(), "总公司", Date.valueOf("2026-12-01")),
                Arrays.asList(j1.get("batchno"), j1.get("bankno"), j1.get("openorgname"), new Date(j1.getDate("tracedate").getTime())));
    }

    @Test
    void anEqualsZeroFilterKeepsTheZeroRowsAndAnIncompleteOneFiltersNothing() throws Throwable {
        // With = 0 only J3 matches; the incomplete < filter then returns all five journals in
        // range, which is everything except J5.
        amountFilter("debitamount", "=", "0");
        assertEquals(Collections.singletonList("J3"), billnos(view.query(null)));
        amountFilter("debitamount", "<", null);
        assertEquals(5, view.query(null).size());
    }

    @Test
    void aChosenNodeQueriesItsAccountAndCurrencyWithinThePeriods() throws Throwable {
        // A tree node key joins the org, account and currency ids with underscores; it drops J6
        // from the other account and J5 from outside the dates.
        assertEquals(Arrays.asList("J1", "J2", "J3", "J4"), billnos(view.query(org.getPkValue() + "_" + account.getPkValue() + "_" + cny.getPkValue())));
        // Once datetype is 1 and both periods are set, the bounds follow the periods, from the
        // start of the earlier month to the second day of the later one. J5, J1 and J2 are
        // returned in book date order, while J3 and J4 fall after the end period.
        view.edit("datetype", "1");
        view.edit("beginperiod", Host.add("bd_period", "begindate", Date.valueOf("2026-11-01"), "enddate", Date.valueOf("2026-11-30")).getPkValue());
        view.edit("endperiod", Host.add("bd_period", "begindate", Date.valueOf("2026-11-01"), "enddate", Date.valueOf("2026-12-02")).getPkValue());
        assertEquals(Arrays.asList("J5", "J1", "J2"), billnos(view.query(org.getPkValue() + "_" + account.getPkValue() + "_0")));
    }
}
