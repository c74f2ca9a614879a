/*
 * Tests the form where a user keeps an ordered list of followed bank accounts. Each followed
 * account is a cas_attentionsetting record holding the user, the account and a string order. setUp
 * adds two users, one bank org, a currency, a bank and two real accounts. The form loads the
 * logged-in user's records into the entrys grid. The addaccount button opens a multi-select picker
 * of real accounts in granted orgs, and picking rewrites the list and saves it. movetop and
 * movebottom reorder the rows, and btnok stores the order and closes the form.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class AttentionSettingFormTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject first;
    private DynamicObject second;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        Host.add("bos_user", "id", 1L, "name", "出纳");
        Host.add("bos_user", "id", 2L, "name", "会计");
        org = Host.add("bos_org", "name", "总公司", "fisbank", true);
        cny = Host.add("bd_currency", "name", "人民币");
        DynamicObject bank = Host.add("bd_finorginfo", "name", "工商银行");
        first = account("6222001", bank, false);
        second = account("6222002", bank, false);
    }

    /**
     * Builds a normal-status account with every org field on the shared org and the shared
     * currency as default; the virtual flag is as given.
     */
    private DynamicObject account(String number, DynamicObject bank, boolean virtual) {
        return Host.add("bd_accountbanks", "bankaccountnumber", number, "name", "账户" + number, "org", org.getPkValue(),
                "company", org.getPkValue(), "openorg", org.getPkValue(), "bank", bank.getPkValue(),
                "defaultcurrency", cny.getPkValue(), "acctstatus", "normal", "isvirtual", virtual);
    }

    /**
     * Reads one column of the entrys grid, top to bottom.
     */
    private static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entrys").stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /**
     * Sorts the user's stored settings by the order string and returns their account numbers; the
     * sort is textual, so "10" would come before "2".
     */
    private static List<String> stored(long user) {
        List<DynamicObject> rows = Store.load("cas_attentionsetting", new QFilter[]{new QFilter("user", "=", user)});
        rows.sort((a, b) -> a.getString("order").compareTo(b.getString("order")));
        return rows.stream().map(row -> row.getString("accountbank.bankaccountnumber")).collect(Collectors.toList());
    }

    @Test
    void theFormListsTheUsersFollowedAccountsSkippingDeletedOnes() {
        DynamicObject gone = account("6222009", first.getDynamicObject("bank"), false);
        // The record for the deleted account stays but is skipped, and user 2's record is not
        // shown.
        Host.add("cas_attentionsetting", "user", 1L, "accountbank", first.getPkValue(), "currency", cny.getPkValue(), "order", "1");
        Host.add("cas_attentionsetting", "user", 1L, "accountbank", gone.getPkValue(), "order", "2");
        Host.add("cas_attentionsetting", "user", 2L, "accountbank", second.getPkValue(), "order", "1");
        // Deleting the account leaves a setting that points at nothing.
        Store.delete("bd_accountbanks", new QFilter[]{new QFilter("id", "=", gone.getPkValue())});
        FormView view = Host.open("cas_attentionsettingform");
        // The grid shows the account number and the bank, company and currency names rather than
        // ids.
        assertEquals(Collections.singletonList("6222001"), column(view, "accountbank"));
        assertEquals(Collections.singletonList("工商银行"), column(view, "bank"));
        assertEquals(Collections.singletonList("总公司"), column(view, "companyname"));
        assertEquals(Collections.singletonList("人民币"), column(view, "currency"));
    }

    @Test
    void addingOffersTheRealAccountsOfGrantedOrgsWithTheFollowedOnesPicked() {
        FormView view = Host.open("cas_attentionsettingform");
        view.itemClick("advcontoolbarap", "addaccount");
        // Without any granted bank org, the add button shows a message instead of the list.
        assertEquals(Collections.singletonList("message:您当前没有有权限的资金组织。"), view.shown());

        // A virtual account under the org, which must be kept out of the picker.
        account("6222003", first.getDynamicObject("bank"), true);
        Host.grant(1L, "cas", "am_accountbank", "47150e89000000ac", org.getPkValue());
        // The account already followed comes preselected in the picker.
        Host.add("cas_attentionsetting", "user", 1L, "accountbank", second.getPkValue(), "order", "1");
        view.itemClick("advcontoolbarap", "addaccount");
        ListShowParameter picker = (ListShowParameter) view.shownForms().get(0);
        assertTrue(picker.isMultiSelect());
        assertEquals(Collections.singletonList(second.getPkValue()), picker.getListSelectedRowCollection().stream()
                .map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()));
        // The picker lists only the two real accounts.
        List<DynamicObject> offered = ((ListView) Host.open(picker, view)).rows();
        assertEquals(Arrays.asList(first.getPkValue(), second.getPkValue()),
                offered.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void pickedAccountsReplaceTheEntriesInPickOrderAndAreSaved() {
        Host.grant(1L, "cas", "am_accountbank", "47150e89000000ac", org.getPkValue());
        FormView view = Host.open("cas_attentionsettingform");
        view.itemClick("advcontoolbarap", "addaccount");
        ((ListView) Host.open(view.shownForms().get(0), view)).pick(second.getPkValue(), first.getPkValue());
        assertEquals(Arrays.asList("6222002", "6222001"), column(view, "accountbank"));
        assertEquals(Arrays.asList("6222002", "6222001"), stored(1L));

        // A second pick with nothing selected leaves the grid unchanged.
        view.itemClick("advcontoolbarap", "addaccount");
        ((ListView) Host.open(view.shownForms().get(1), view)).pick();
        assertEquals(Arrays.asList("6222002", "6222001"), column(view, "accountbank"));
    }

    @Test
    void rowsMoveAndOkStoresTheOrder() {
        FormView empty = Host.open("cas_attentionsettingform");
        // With no rows, a move shows a tip asking for a selection.
        empty.itemClick("advcontoolbarap", "movetop");
        assertEquals(Collections.singletonList("tip:请选择要执行的数据。"), empty.shown());

        Host.add("cas_attentionsetting", "user", 1L, "accountbank", first.getPkValue(), "order", "1");
        Host.add("cas_attentionsetting", "user", 1L, "accountbank", second.getPkValue(), "order", "2");
        FormView view = Host.open("cas_attentionsettingform");
        // Index 1 is the second row; movetop puts it first, and movebottom then acts on that same
        // account, so the current row follows the moved row.
        view.getModel().setEntryCurrentRowIndex("entrys", 1);
        view.itemClick("advcontoolbarap", "movetop");
        assertEquals(Arrays.asList("6222002", "6222001"), column(view, "accountbank"));
        view.itemClick("advcontoolbarap", "movebottom");
        assertEquals(Arrays.asList("6222001", "6222002"), column(view, "accountbank"));
        view.getModel().setEntryCurrentRowIndex("entrys", 1);
        view.itemClick("advcontoolbarap", "movetop");
        // OK stores the grid order and closes the form.
        view.click("btnok");
        assertEquals(Arrays.asList("6222002", "6222001"), stored(1L));
        assertTrue(view.isClosed());
    }
}
