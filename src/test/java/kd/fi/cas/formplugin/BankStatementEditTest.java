/*
 * Checks the bank statement form's account picker, the visibility of its delete button and its row
 * import. The import test builds the chain it needs: a period type, a period of it, two orgs, and
 * a cash management init that ties one org to that period type with a reconciliation start date.
 * Host.importRows returns one message per row, null for an accepted row, and Store.load reads back
 * what was saved.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Host;
import stubs.host.Store;

class BankStatementEditTest {
    /**
     * Month index 2 in the deprecated constructor is March, which is inside the seeded period and
     * after the init start date.
     */
    private static final Date MARCH_10 = new Date(126, 2, 10);

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void thePickerOffersRealAccountsAndACheckedStatementCannotBeDeleted() {
        DynamicObject real = Host.add("bd_accountbanks", "name", "实体户", "isvirtual", false);
        Host.add("bd_accountbanks", "name", "虚拟户", "isvirtual", true);
        // Only the non-virtual account is offered; a fresh view is opened for each check.
        assertEquals(Collections.singletonList(real.getPkValue()),
                Arrays.asList(Host.open("cas_bankstatement").f7("accountbank", 0).get(0).getPkValue()));
        assertEquals(1, Host.open("cas_bankstatement").f7("accountbank", 0).size());
        // A new statement shows the delete button, while a loaded statement flagged ischeck hides
        // it.
        assertTrue(Host.open("cas_bankstatement").isVisible("bar_del"));
        Object checked = Host.add("cas_bankstatement", "ischeck", true).getPkValue();
        assertFalse(Host.load("cas_bankstatement", checked).isVisible("bar_del"));
    }

    @Test
    void anImportedRowNeedsItsOrgAPeriodAndOneAmount() {
        DynamicObject monthly = Host.add("bd_periodtype", "name", "自然月");
        DynamicObject march = Host.add("bd_period", "name", "3月", "periodtype", monthly.getPkValue(),
                "begindate", new Date(126, 2, 1), "enddate", new Date(126, 2, 31));
        DynamicObject org = Host.add("bos_org", "number", "A01", "name", "总公司");
        Host.add("bos_org", "number", "B01", "name", "未初始化");
        Host.add("cas_cashmgtinit", "org", org.getPkValue(), "periodtype", monthly.getPkValue(), "recstartdate", new Date(126, 2, 5));
        // Rows fail in turn for an unknown org number, an org without init (so no period can be
        // matched), both amounts filled, and no amount. Only the credit-only row passes.
        List<String> messages = Host.importRows("cas_bankstatement",
                new Object[]{"org", "X99", "bizdate", MARCH_10, "debitamount", 100},
                new Object[]{"org", "B01", "bizdate", MARCH_10, "debitamount", 100},
                new Object[]{"org", "A01", "bizdate", MARCH_10, "debitamount", 100, "creditamount", 50},
                new Object[]{"org", "A01", "bizdate", MARCH_10},
                new Object[]{"org", "A01", "bizdate", MARCH_10, "creditamount", 80});
        assertEquals(Arrays.asList("填写的组织编码不存在。", "无法根据日期匹配组织期间。", "银行对账单的借贷金额不合法,不能导入。",
                "银行对账单的借贷金额不合法,不能导入。", null), messages);
        List<DynamicObject> saved = Store.load("cas_bankstatement", null);
        assertEquals(1, saved.size());
        // The saved row gets the March period of the init's period type, is marked valid and
        // carries source 3.
        assertEquals(march.getPkValue(), saved.get(0).getDynamicObject("period").getPkValue());
        assertTrue(saved.get(0).getBoolean("isvalid"));
        assertEquals("3", saved.get(0).get("source"));
    }
}
