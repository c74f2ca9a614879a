/*
 * Checks the manual bank and cash journal forms. Opening either form sets its source bill type.
 * Choosing an org narrows the account picker. Choosing an account fills the currency. Each test
 * adds its own records through Host before it opens the form, so each picker result can be matched
 * against exactly the records created in setUp and the test.
 */
package kd.fi.cas.formplugin.journal.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class ManualJournalEditPluginTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;

    /**
     * Two currencies are added so the cash test can tell an account's defaultcurrency (CNY) apart
     * from the first entry of its currency list (USD).
     */
    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1");
        cny = Host.add("bd_currency", "number", "CNY");
        usd = Host.add("bd_currency", "number", "USD");
    }

    /**
     * Maps records to their primary keys and keeps their order, so picker results can be compared
     * with a plain list in assertEquals.
     */
    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void aBankJournalPicksTheOrgsUsableRealAccountsAndTakesTheAccountsFirstCurrency() {
        // These are the base fields of a usable account: its own org, normal status and not
        // virtual. Each of the three accounts added after it breaks exactly one of these rules
        // (closed status, virtual, or another org), so only usable should pass the picker filter.
        Object[] own = {"org", org.getPkValue(), "acctstatus", "normal", "isvirtual", false};
        DynamicObject usable = Host.add("bd_accountbanks", concat(own, "currency", Collections.singletonList(usd.getPkValue())));
        Host.add("bd_accountbanks", "org", org.getPkValue(), "acctstatus", "closed", "isvirtual", false);
        Host.add("bd_accountbanks", "org", org.getPkValue(), "acctstatus", "normal", "isvirtual", true);
        Host.add("bd_accountbanks", "org", Host.add("bos_org").getPkValue(), "acctstatus", "normal", "isvirtual", false);
        FormView view = Host.open("cas_manualbankjournal");
        assertEquals("银行日记账", view.getModel().getValue("sourcebilltype"));
        view.edit("org", org.getPkValue());
        // f7(field, 0) gives the picker's candidate records for row 0.
        assertEquals(Collections.singletonList(usable.getPkValue()), pks(view.f7("accountbank", 0)));
        view.edit("accountbank", usable.getPkValue());
        // The account lists only USD, so USD is the currency taken.
        assertEquals(usd.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
    }

    @Test
    void aCashJournalPicksUsableAccountsWhenNewAndClosedOnesTooWhenSaved() {
        // The fields shared by both cash accounts. The accounts then differ only in closestatus.
        Object[] own = {"org", org.getPkValue(), "enable", "1", "status", "C"};
        DynamicObject open = Host.add("cas_accountcash", concat(own, "closestatus", "0", "defaultcurrency", cny.getPkValue(),
                "currency", Arrays.asList(usd.getPkValue(), cny.getPkValue())));
        DynamicObject closed = Host.add("cas_accountcash", concat(own, "closestatus", "1"));
        FormView view = Host.open("cas_manualcashjournal");
        assertEquals("现金日记账", view.getModel().getValue("sourcebilltype"));
        view.edit("org", org.getPkValue());
        assertEquals(Collections.singletonList(open.getPkValue()), pks(view.f7("accountcash", 0)));
        view.edit("accountcash", open.getPkValue());
        // The account lists USD before CNY, but its defaultcurrency is CNY and CNY is expected. So
        // a cash account fills the currency from its default, not from the order of its list.
        assertEquals(cny.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        // A journal stored directly and then opened with Host.load counts as saved. Its picker
        // then also offers the closed account, in the order the accounts were added.
        DynamicObject saved = Host.add("cas_manualcashjournal", "org", org.getPkValue());
        assertEquals(Arrays.asList(open.getPkValue(), closed.getPkValue()), pks(Host.load("cas_manualcashjournal", saved.getPkValue()).f7("accountcash", 0)));
    }

    /**
     * Returns a new array with b appended after a, so a shared field list can be reused with extra
     * pairs per record. For example, a of length 6 and b of length 2 give length 8, with b at
     * indexes 6 and 7.
     */
    private static Object[] concat(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
