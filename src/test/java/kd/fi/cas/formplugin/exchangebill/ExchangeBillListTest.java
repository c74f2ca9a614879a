/*
 * Tests the exchange-bill list: the default filters in track and normal mode, operations that end
 * in a refresh, receipt and manual-match forms fed with flow ids, and the confirmation asked
 * before cancelling exchange for bills that already have vouchers. bill() creates bills that all
 * share one org, account and currency. list() opens the list and selects the given bill ids on the
 * billlistap grid before the test acts. Outcomes are read from what the view showed, the forms it
 * opened and the operations it ran.
 */
package kd.fi.cas.formplugin.exchangebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class ExchangeBillListTest {
    private DynamicObject org;
    private DynamicObject account;
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "A01", "name", "总公司");
        account = Host.add("bd_accountbanks", "name", "基本户");
        cny = Host.add("bd_currency", "name", "人民币");
    }

    /**
     * The extra field pairs are appended after the defaults. The tests rely on a repeated key such
     * as org or buyingaccount taking the later value.
     */
    private Object bill(String billno, boolean voucher, Object... more) {
        List<Object> fields = new java.util.ArrayList<>(Arrays.asList("billno", billno, "isvoucher", voucher, "org", org.getPkValue(),
                "buyingaccount", account.getPkValue(), "sellingaccount", account.getPkValue(), "buyingcurrency", cny.getPkValue(),
                "sellingcurrency", cny.getPkValue()));
        fields.addAll(Arrays.asList(more));
        return Host.add("cas_exchangebill", fields.toArray()).getPkValue();
    }

    /**
     * isTrack decides which default filters the list opens with.
     */
    private static ListView list(boolean track, Object... selected) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cas_exchangebill");
        parameter.setCustomParam("isTrack", track);
        ListView list = (ListView) Host.open(parameter, null);
        ((BillList) list.getControl("billlistap")).select(selected);
        return list;
    }

    /**
     * Lists the keys of the operations the view ran, in the order they ran.
     */
    private static List<String> keys(ListView list) {
        return Arrays.asList(list.operated().stream().map(FormOperate::getOperateKey).toArray(String[]::new));
    }

    @Test
    void theTrackEntryOpensUnfilteredAndOperationsRefresh() {
        // In track mode the org-number filter defaults to a single empty string, so no org is
        // preselected. In normal mode, bizdate defaults to today.
        assertEquals(Collections.singletonList(""), list(true).filterColumn("org.number").getDefaultValues());
        assertEquals(Collections.singletonList("today"), list(false).filterColumn("bizdate").getDefaultValues());
        ListView view = list(false, bill("EX-1", false));
        view.operate("marknoneedmatch");
        assertEquals(Collections.singletonList("refresh"), view.shown());

        Object linked = bill("EX-2", false);
        // This transaction detail points back at the bill by source type and id. The receipt tab
        // then receives its id as the string "[id]".
        Object flow = Host.add("bei_transdetail_cas", "sourcebilltype", "cas_exchangebill", "sourcebillid", linked).getPkValue();
        ListView receipts = list(false, linked);
        receipts.operate("receipt");
        FormShowParameter tab = receipts.shownForms().get(0);
        assertEquals("cas_multitag", tab.getFormId());
        assertEquals("[" + flow + "]", tab.getCustomParam("detailIds"));
    }

    @Test
    void cancellingExchangeAsksFirstForBillsWithVouchers() {
        ListView none = list(false);
        // With nothing selected, only a tip is shown.
        none.itemClick("toolbarap", "tblcancelexchange");
        assertEquals(Collections.singletonList("tip:请选择要执行的数据。"), none.shown());

        ListView plain = list(false, bill("EX-0", false));
        // A bill without a voucher is cancelled at once, and the refresh runs after
        // cancelexchange.
        plain.itemClick("toolbarap", "tblcancelexchange");
        assertEquals(Arrays.asList("cancelexchange", "refresh"), keys(plain));

        ListView one = list(false, bill("EX-1", true), bill("EX-0", false));
        one.itemClick("toolbarap", "tblcancelexchange");
        // With one voucher bill, the confirmation names just that bill. Declining runs no
        // operation.
        assertEquals(Collections.singletonList("confirm:(EX-1)单据已经生成凭证,是否继续取消兑换？"), one.shown());
        one.answer(false);
        assertTrue(one.operated().isEmpty());

        ListView two = list(false, bill("EX-1", true), bill("EX-2", true));
        two.itemClick("toolbarap", "tblcancelexchange");
        // With two or more voucher bills, the message gives the count and then one line per bill,
        // each line ending with a carriage return and line feed.
        assertEquals(Collections.singletonList("confirm:存在2个已生成凭证的单据，是否继续取消兑换？\n(EX-1)单据已经生成凭证\r\n(EX-2)单据已经生成凭证\r\n"),
                two.shown());
        two.answer(true);
        assertEquals(Arrays.asList("cancelexchange", "refresh"), keys(two));
    }

    @Test
    void manualMatchNeedsOneOrgAndAsksWhenAccountsDiffer() {
        Object other = Host.add("bos_org", "name", "分公司").getPkValue();
        // Bills from two orgs make matchdetail fail with an error before any form opens.
        ListView mixed = list(false, bill("EX-1", false), bill("EX-2", false, "org", other));
        assertEquals(false, mixed.operate("matchdetail").isSuccess());
        assertEquals(Collections.singletonList("error:请选择同一组织的单据进行人工匹配。"), mixed.shown());

        // A flow with the same org, account and currency as the bill is passed to the match form
        // in detailIds.
        Object flow = Host.add("bei_transdetail_cas", "org", org.getPkValue(), "accountbank", account.getPkValue(),
                "currency", cny.getPkValue()).getPkValue();
        ListView same = list(false, bill("EX-1", false));
        same.operate("matchdetail");
        FormShowParameter match = same.shownForms().get(0);
        assertEquals("cas_manualmatch", match.getFormId());
        assertEquals(Collections.singletonList(flow), match.getCustomParam("detailIds"));

        Object otherAccount = Host.add("bd_accountbanks", "name", "一般户").getPkValue();
        // The second bill has a different buying account, so a confirmation is asked. Accepting
        // passes both bill ids on.
        ListView differ = list(false, bill("EX-1", false), bill("EX-3", false, "buyingaccount", otherAccount));
        differ.operate("matchdetail");
        assertEquals(Collections.singletonList("confirm:所选单据的账户或币种不同，是否继续人工匹配？"), differ.shown());
        differ.answer(true);
        assertEquals(2, ((List<?>) differ.shownForms().get(0).getCustomParam("billIds")).size());
    }
}
