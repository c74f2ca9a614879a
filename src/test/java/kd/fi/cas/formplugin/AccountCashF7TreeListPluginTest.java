/*
 * Checks the cash-account picker that pairs an org tree with an account list, opened from a cash
 * verification list. setUp logs in without an org and grants the verification permission on two of
 * three bank orgs. The third org stays ungranted and never gets an account. The tree shows granted
 * orgs that hold an open account (closestatus "0"), narrowed to the parent list's selected orgs
 * when its page cache has them. Clicking a node filters the rows to that org.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import stubs.host.Host;

class AccountCashF7TreeListPluginTest {
    private DynamicObject first;
    private DynamicObject second;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        first = Host.add("bos_org", "name", "一部", "fisbank", true);
        second = Host.add("bos_org", "name", "二部", "fisbank", true);
        Host.add("bos_org", "name", "无账户", "fisbank", true);
        Host.grant(1L, "cas", "cas_cash_verification", "47150e89000000ac", first.getPkValue(), second.getPkValue());
    }

    /**
     * The parent list is passed so the picker can read its page cache.
     */
    private TreeListView openPicker(ListView parent) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("cas_cashaccounttplf7");
        parameter.setBillFormId("cas_accountcashtreelistf7");
        return (TreeListView) Host.open(parameter, parent);
    }

    private static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theTreeShowsOrgsWithOpenAccountsAndNoRemarkFilter() {
        // Two open accounts under the first org and one closed account under the second: the tree
        // lists the first org once and skips the second.
        Host.add("cas_accountcash", "org", first.getPkValue(), "closestatus", "0");
        Host.add("cas_accountcash", "org", first.getPkValue(), "closestatus", "0");
        Host.add("cas_accountcash", "org", second.getPkValue(), "closestatus", "1");
        ListView parent = Host.list("bos_list", "cas_cash_verification");
        TreeListView picker = openPicker(parent);
        assertEquals(Collections.singletonList("一部"), texts(picker.treeNodes()));
        // The picker drops the remark filter column.
        assertNull(picker.filterColumn("remark"));

        // The second org now has an open account, but the first org still has open accounts too;
        // the cached selection alone makes the tree show only the second.
        Host.add("cas_accountcash", "org", second.getPkValue(), "closestatus", "0");
        // The cache value is a bracketed list of org ids.
        parent.getPageCache().put("selectedOrgIdList", "[" + second.getPkValue() + "]");
        assertEquals(Collections.singletonList("二部"), texts(openPicker(parent).treeNodes()));
    }

    @Test
    void anOrgNodeListsItsOpenAccounts() {
        DynamicObject a = Host.add("cas_accountcash", "org", first.getPkValue(), "closestatus", "0");
        DynamicObject b = Host.add("cas_accountcash", "org", second.getPkValue(), "closestatus", "0");
        // This closed account under the first org must never appear in the rows.
        Host.add("cas_accountcash", "org", first.getPkValue(), "closestatus", "1");
        TreeListView picker = openPicker(Host.list("bos_list", "cas_cash_verification"));
        assertEquals(Arrays.asList(a.getPkValue(), b.getPkValue()), pks(picker.rows()));

        ((BillList) picker.getControl("billlistap")).select(b.getPkValue());
        // The root node lists the open accounts of every org in the tree.
        picker.clickNode(TreeListModel.ROOT_ID);
        assertEquals(2, picker.rows().size());
        picker.clickNode(first.getPkValue().toString());
        assertEquals(Collections.singletonList(a.getPkValue()), pks(picker.rows()));
        assertEquals(0, ((BillList) picker.getControl("billlistap")).getSelectedRows().size());
        // By this point the view has recorded a single refresh.
        assertEquals(Collections.singletonList("refresh"), picker.shown());
        picker.clickNode(second.getPkValue().toString());
        assertEquals(Collections.singletonList(b.getPkValue()), pks(picker.rows()));
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
