/*
 * Checks how the cash journal report builds its account tree. setUp makes one org with an open
 * account in two currencies, two of its accounts closed at different times, and an open account of
 * another org. It then opens the report filtered to the first org, with a begin date. nodes()
 * reruns the query and flattens the tree into parentId>text strings, so edits to filter fields
 * show up on the next call.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.report.ReportView;
import stubs.host.Host;

class CashJournalTreeRptTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject open;
    private DynamicObject other;
    private ReportView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1", "name", "总公司");
        cny = Host.add("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject usd = Host.add("bd_currency", "number", "USD", "name", "美元");
        // The open account holds two currencies, which gives it one tree node for each.
        open = account("XJ1", org, "0", null, cny, usd);
        // XJ2's close date falls before the begin date set below and XJ3's falls after it.
        account("XJ2", org, "1", "2026-11-01", cny);
        account("XJ3", org, "1", "2026-12-15", cny);
        // XJ4 belongs to a second org, which is created inline.
        other = account("XJ4", Host.add("bos_org", "name", "分公司"), "0", null, cny);
        view = (ReportView) Host.open("cas_cashjournalformrpt");
        view.edit("org", Collections.singletonList(org.getPkValue()));
        view.edit("begindate", Date.valueOf("2026-12-01"));
    }

    private static DynamicObject account(String number, DynamicObject org, String closeStatus, String closeDate, DynamicObject... currencies) {
        return Host.add("cas_accountcash", "number", number, "name", "现金" + number, "org", org.getPkValue(), "closestatus", closeStatus,
                "closedate", closeDate == null ? null : Date.valueOf(closeDate),
                "currency", Arrays.stream(currencies).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    private List<String> nodes() throws Throwable {
        // query(null) reruns the report so that the tree reflects the current filter values.
        view.query(null);
        List<TreeNode> nodes = ((TreeView) view.getControl("reporttreeap")).getNodes();
        // A root node has an empty parent id, so it renders as ">name".
        return nodes.stream().map(node -> node.getParentid() + ">" + node.getText()).collect(Collectors.toList());
    }

    @Test
    void theOrgsOpenAccountsGiveANodePerCurrencyUnderTheirOrg() throws Throwable {
        String orgId = org.getPkValue().toString();
        // Without iscontainclosed only the open account shows. Its node text is the account name,
        // a space and the currency name, under the org root.
        assertEquals(Arrays.asList(">总公司", orgId + ">现金XJ1 人民币", orgId + ">现金XJ1 美元"), nodes());
        // A node id joins the org, account and currency keys with underscores, the format the list
        // report queries by.
        assertEquals(org.getPkValue() + "_" + open.getPkValue() + "_" + cny.getPkValue(),
                ((TreeView) view.getControl("reporttreeap")).getNodes().get(1).getId());
    }

    @Test
    void closedAccountsCountWhenClosedSinceTheBeginDateAndPickedAccountsOrTheShowTypeWin() throws Throwable {
        view.edit("iscontainclosed", true);
        // With closed accounts allowed there are four nodes: the org root, XJ1's two currency
        // nodes and XJ3. XJ2 stays out because it closed before the begin date.
        assertEquals(4, nodes().size());
        // Picking another org's account wins over the org filter, and showType number labels the
        // node with the account number instead of its name.
        view.edit("accountcash", Collections.singletonList(other.getPkValue()));
        view.edit("showType", "number");
        assertEquals(Arrays.asList(">分公司", other.getDynamicObject("org").getPkValue() + ">XJ4 人民币"), nodes());
        // A new org with no accounts, once the account pick is cleared, yields a single
        // placeholder root.
        view.edit("org", Collections.singletonList(Host.add("bos_org").getPkValue()));
        view.edit("accountcash", null);
        assertEquals(Collections.singletonList(">无账户"), nodes());
    }
}
