/*
 * Tests the cash count list "cas_cash_verification". It covers the cash account filter on the
 * filter panel, how an org search narrows those accounts and their F7 picker, the new button that
 * opens an account picker, and what picking one or several accounts produces. setUp creates user
 * 1, two orgs granted to that user for this form, one currency, one open cash account in each org
 * and a closed account in the east org. Some tests also add a cashier init for an org, because
 * picking an account of an org without a finished init is refused with an error.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.util.DateUtils;
import stubs.host.Host;
import stubs.host.Store;

class CashVerificationF7PluginTest {
    private DynamicObject east;
    private DynamicObject west;
    private DynamicObject cny;
    private DynamicObject eastAccount;
    private DynamicObject westAccount;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        Host.add("bos_user", "id", 1L, "name", "出纳");
        east = Host.add("bos_org", "name", "东区", "fisbank", true);
        west = Host.add("bos_org", "name", "西区", "fisbank", true);
        // The permission is granted on both orgs, so the accounts of both appear in the filter;
        // the permission item id is passed through as given.
        Host.grant(1L, "cas", "cas_cash_verification", "47150e89000000ac", east.getPkValue(), west.getPkValue());
        cny = Host.add("bd_currency", "name", "人民币");
        eastAccount = account(east, "东区现金");
        westAccount = account(west, "西区现金");
        // This account has closestatus "1", and it never shows in any of the captions asserted
        // below.
        Host.add("cas_accountcash", "name", "已销户", "org", east.getPkValue(), "closestatus", "1", "enable", "1", "status", "C");
    }

    private DynamicObject account(DynamicObject org, String name) {
        return Host.add("cas_accountcash", "name", name, "org", org.getPkValue(), "defaultcurrency", cny.getPkValue(),
                "closestatus", "0", "enable", "1", "status", "C");
    }

    private static List<String> captions(CommonFilterColumn column) {
        return column.getComboItems().stream().map(item -> item.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void thePanelOffersTheOpenAccountsOfGrantedOrgs() {
        ListView list = Host.list("bos_list", "cas_cash_verification");
        CommonFilterColumn accounts = (CommonFilterColumn) list.filterColumn("cashaccount.name");
        assertEquals(Arrays.asList("东区现金", "西区现金"), captions(accounts));
        // The account and org filters both default to a single empty string, so nothing is
        // preselected.
        assertEquals(Collections.singletonList(""), accounts.getDefaultValues());
        assertEquals(Collections.singletonList(""), list.filterColumn("org.id").getDefaultValues());
    }

    @Test
    void searchingByOrgNarrowsTheAccountsAndTheirPicker() {
        ListView list = Host.list("bos_list", "cas_cash_verification");
        list.search("org.id", west.getPkValue().toString());
        // A search on org stores the chosen ids as a bracketed list in the page cache; the
        // captions, the F7 and the new-button picker are all narrowed by it.
        assertEquals("[" + west.getPkValue() + "]", list.getPageCache().get("selectedOrgIdList"));
        CommonFilterColumn accounts = (CommonFilterColumn) list.filterColumn("cashaccount.name");
        assertEquals(Collections.singletonList("西区现金"), captions(accounts));
        assertEquals(Collections.singletonList(westAccount.getPkValue()), pks(list.filterF7("cashaccount.name")));

        DynamicObject empty = Host.add("bos_org", "name", "空", "fisbank", true);
        list.search("org.id", empty.getPkValue().toString());
        // An org with no cash account leaves a single "不限" caption and an empty F7 list.
        assertEquals(Collections.singletonList("不限"), captions(accounts));
        assertTrue(list.filterF7("cashaccount.name").isEmpty());

        list.search("org.id", "");
        // An empty search removes the cached org list and brings back the accounts of all granted
        // orgs.
        assertNull(list.getPageCache().get("selectedOrgIdList"));
        assertEquals(Arrays.asList("东区现金", "西区现金"), captions(accounts));
    }

    @Test
    void newOpensTheAccountPickerOnTheSearchedOrgs() {
        ListView list = Host.list("bos_list", "cas_cash_verification");
        list.search("org.id", east.getPkValue().toString());
        list.itemClick("toolbarap", "tblnew");
        // The picker is the first form shown; it opens modal and single-select, and its close
        // callback carries this form id as action id.
        ListShowParameter picker = (ListShowParameter) list.shownForms().get(0);
        assertEquals("cas_cashaccounttplf7", picker.getFormId());
        assertEquals("cas_accountcashtreelistf7", picker.getBillFormId());
        assertEquals(ShowType.Modal, picker.getOpenStyle().getShowType());
        assertFalse(picker.isMultiSelect());
        assertEquals("cas_cash_verification", picker.getCloseCallBack().getActionId());
        // Opened with the list as parent, the picker lists only the east account, because the
        // search chose east.
        assertEquals(Collections.singletonList(eastAccount.getPkValue()), pks(((ListView) Host.open(picker, list)).rows()));
    }

    @Test
    void oneAccountPickedOpensANewCountOfItsInitialisedOrg() {
        ListView list = Host.list("bos_list", "cas_cash_verification");
        list.itemClick("toolbarap", "tblnew");
        ((ListView) Host.open(list.shownForms().get(0), list)).pick(eastAccount.getPkValue());
        // East has no finished init yet, so the pick only adds an error and no second form is
        // shown.
        assertEquals(Collections.singletonList("error:组织“东区”尚未完成出纳初始化。"), list.shown());
        assertEquals(1, list.shownForms().size());

        Host.add("cas_cashmgtinit", "org", east.getPkValue(), "isfinishinit", true);
        ((ListView) Host.open(list.shownForms().get(0), list)).pick(eastAccount.getPkValue());
        FormShowParameter bill = list.shownForms().get(1);
        assertEquals("cas_cash_verification", bill.getFormId());
        assertEquals(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        // The new count opens in a main tab with the account's org, default currency and the
        // account itself as parameters.
        assertEquals(east.getPkValue(), bill.getCustomParam("org"));
        assertEquals(cny.getPkValue(), bill.getCustomParam("currency"));
        assertEquals(eastAccount.getPkValue(), bill.getCustomParam("cashaccount"));

        Host.open(bill, list).close();
        // Closing the opened count bill makes the list refresh.
        assertEquals("refresh", list.shown().get(list.shown().size() - 1));
    }

    @Test
    void severalAccountsPickedSaveACountEachForInitialisedOrgs() {
        Host.add("cas_cashmgtinit", "org", east.getPkValue(), "isfinishinit", true);
        // Face values for cny: only rows with usestatus true are copied into a count, in their
        // stored order.
        Host.add("cas_currencyfacevalue", "currency", cny.getPkValue(), "entryentity", new Object[][]{
                {"denomination", "100元", "conversionratio", 100, "usestatus", true},
                {"denomination", "1分", "conversionratio", "0.01", "usestatus", false},
                {"denomination", "1元", "conversionratio", 1, "usestatus", true}});
        ListView list = Host.list("bos_list", "cas_cash_verification");
        list.itemClick("toolbarap", "tblnew");
        ((ListView) Host.open(list.shownForms().get(0), list)).pick(eastAccount.getPkValue(), westAccount.getPkValue());
        // With two accounts picked, west is refused with an error, east's count is saved directly
        // and the list refreshes.
        assertEquals(Arrays.asList("error:组织“西区”尚未完成出纳初始化。", "refresh"), list.shown());

        List<DynamicObject> counts = Store.load("cas_cash_verification", null);
        assertEquals(1, counts.size());
        DynamicObject count = counts.get(0);
        assertEquals(eastAccount.getPkValue(), count.getDynamicObject("cashaccount").getPkValue());
        // The saved count is in status "A", dated today, with user 1 as cashier and checkresult
        // "0".
        assertEquals("A", count.get("billstatus"));
        assertEquals(DateUtils.getCurrentDate(), count.get("checkdate"));
        assertEquals(1L, count.getDynamicObject("cashier").getPkValue());
        assertEquals("0", count.get("checkresult"));
        // The "1分" row is left out because its usestatus is false.
        assertEquals(Arrays.asList("100元", "1元"), count.getDynamicObjectCollection("cashentity").stream()
                .map(row -> row.get("denomination")).collect(Collectors.toList()));
    }
}
