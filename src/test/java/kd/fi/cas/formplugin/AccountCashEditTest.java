/*
 * Exercises the cash-account edit form: defaults on a new account, the org and currency pickers,
 * how the chosen currencies drive the default currency, which fields lock when editing, and the
 * save-time confirmation when the opening company is a different legal entity. setUp resets the
 * host and builds a company with a funds org beneath it, a user tied to that funds org, and two
 * enabled currencies. It then logs the user into the funds org. Each test starts from that state.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class AccountCashEditTest {
    private DynamicObject company;
    private DynamicObject fundsOrg;
    private DynamicObject cny;
    private DynamicObject hkd;

    @BeforeEach
    void setUp() {
        // The reset comes first so that records and grants from an earlier test never carry over.
        Host.reset();
        company = Host.add("bos_org", "name", "总公司", "fisaccounting", true);
        // The parent link puts the funds org under the company; the first test expects openorg to
        // resolve to that company.
        fundsOrg = Host.add("bos_org", "name", "资金中心", "fisbank", true, "parent", company.getPkValue());
        Host.add("bos_user", "id", 1L, "name", "出纳", "entryentity", new Object[][]{{"dpt", fundsOrg.getPkValue()}});
        cny = Host.add("bd_currency", "name", "人民币", "enable", "1", "status", "C");
        hkd = Host.add("bd_currency", "name", "港币", "enable", "1", "status", "C");
        // Logging in with an org id gives the form a current org; the first test logs in again
        // without one.
        Host.login(1L, (Long) fundsOrg.getPkValue());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void aNewAccountOpensInTheAccountingOrgOfItsOrgWithTheUserAsAdmin() {
        FormView view = Host.open("cas_accountcash");
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(company.getPkValue(), data.getDynamicObject("openorg").getPkValue());
        assertEquals(1L, data.getDynamicObject("admin").getPkValue());
        assertNotNull(data.get("opendate"));
        assertEquals(183705600155241472L, data.get("accountproperty"));
        // With no currency chosen yet, the default-currency field stays hidden.
        assertFalse(view.isVisible("defaultcurrency"));

        // Without a current org, both openorg and admin stay unset, even though a user is still
        // logged in.
        Host.login(1L);
        DynamicObject noOrg = Host.open("cas_accountcash").getModel().getDataEntity();
        assertNull(noOrg.get("openorg"));
        assertNull(noOrg.get("admin"));
    }

    @Test
    void pickersOfferGrantedOrgsAndEnabledCurrencies() {
        // This org has the bank flag but no grant, so it must not appear in the org picker.
        Host.add("bos_org", "name", "未授权", "fisbank", true);
        // The grant covers both orgs, yet the org picker lists only the bank-flagged funds org and
        // the opening-org picker lists only the accounting-flagged company.
        Host.grant(1L, "cas", "cas_accountcash", "47156aff000000ac", fundsOrg.getPkValue(), company.getPkValue());
        // A currency whose enable value is "0" is left out of the currency picker.
        Host.add("bd_currency", "name", "停用", "enable", "0", "status", "C");
        FormView view = Host.open("cas_accountcash");
        assertEquals(Collections.singletonList(fundsOrg.getPkValue()), pks(view.f7("org", 0)));
        assertEquals(Collections.singletonList(company.getPkValue()), pks(view.f7("openorg", 0)));
        assertEquals(pks(java.util.Arrays.asList(cny, hkd)), pks(view.f7("currency", 0)));
        // Once currencies are chosen, the default-currency picker offers only those.
        view.edit("currency", new Object[]{hkd.getPkValue()});
        assertEquals(Collections.singletonList(hkd.getPkValue()), pks(view.f7("defaultcurrency", 0)));
    }

    @Test
    void oneCurrencyBecomesTheDefaultAndSeveralLeaveItToTheUser() {
        FormView view = Host.open("cas_accountcash");
        // With a single currency, that currency becomes the default, the field stays hidden,
        // isbycurrency is on, and currencyname holds its name.
        view.edit("currency", new Object[]{cny.getPkValue()});
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals(cny.getPkValue(), data.getDynamicObject("defaultcurrency").getPkValue());
        assertFalse(view.isVisible("defaultcurrency"));
        assertTrue(data.getBoolean("isbycurrency"));
        assertEquals("人民币", data.get("currencyname"));

        // With two currencies, the default is cleared and the field is shown for the user to pick;
        // isbycurrency turns off and currencyname joins the names with a comma.
        view.edit("currency", new Object[]{cny.getPkValue(), hkd.getPkValue()});
        assertNull(data.get("defaultcurrency"));
        assertTrue(view.isVisible("defaultcurrency"));
        assertFalse(data.getBoolean("isbycurrency"));
        assertEquals("人民币,港币", data.get("currencyname"));
    }

    @Test
    void editingLocksTheOrgAndOnceReferencedTheOpeningDate() {
        // A stored account opens through load in edit mode; org is locked at once, while the
        // opening date stays editable.
        DynamicObject account = Host.add("cas_accountcash", "org", fundsOrg.getPkValue(), "isbycurrency", true);
        FormView view = Host.load("cas_accountcash", account.getPkValue());
        assertFalse(view.isEnabled("org"));
        assertTrue(view.isEnabled("opendate"));
        assertFalse(view.isVisible("defaultcurrency"));

        // A cash verification record that points at the account counts as a reference, so a fresh
        // load locks the opening date.
        Host.add("cas_cash_verification", "cashaccount", account.getPkValue());
        assertFalse(Host.load("cas_accountcash", account.getPkValue()).isEnabled("opendate"));
    }

    @Test
    void savingAcrossLegalEntitiesAsksFirst() {
        // A second accounting org with no parent, so choosing it as the opening company crosses
        // legal entities.
        DynamicObject other = Host.add("bos_org", "name", "分公司", "fisaccounting", true);
        FormView view = Host.open("cas_accountcash");
        view.edit("openorg", other.getPkValue());
        // The first save only shows the confirm; nothing is stored until it is answered.
        view.click("btn_save");
        assertEquals(Collections.singletonList("confirm:是否跨法人开户？确定继续保存，取消请修改开户公司选项。"), view.shown());
        // Declining stores nothing, so cas_accountcash is still empty.
        view.answer(false);
        assertTrue(Store.load("cas_accountcash", null).isEmpty());
        // Saving again asks again, and accepting stores one account.
        view.click("btn_save");
        view.answer(true);
        assertEquals(1, Store.load("cas_accountcash", null).size());

        // A new form keeps the defaulted opening company, so saving goes through with no prompt.
        FormView sameOrg = Host.open("cas_accountcash");
        sameOrg.click("btn_save");
        assertEquals(2, Store.load("cas_accountcash", null).size());
        assertTrue(sameOrg.shown().isEmpty());

        // With openorg cleared, saving shows a tip about missing opening-org data instead of the
        // confirm.
        sameOrg.edit("openorg", null);
        sameOrg.click("btn_save");
        assertEquals(Collections.singletonList("tip:历史数据没有维护开户组织，请联系管理员进行数据升级。"), sameOrg.shown());
    }
}
