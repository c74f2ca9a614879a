/*
 * Tests the tree that the fund flow item list shows. setUp adds an org with id 10 and a second
 * org, plus items of both with mixed enable and isleaf flags. open() builds a list parameter for
 * any form id over cas_fundflowitem, with an optional org and initial list filters. names() reads
 * the tree node texts in order.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import stubs.host.Host;

class FundItemFlowTreeListTest {
    private Object other;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // The id is fixed at 10 so that items and filters can name this org directly; with no org
        // parameter the tree shows its items.
        Host.add("bos_org", "id", 10L, "name", "总部");
        other = Host.add("bos_org", "name", "分部").getPkValue();
        Host.add("cas_fundflowitem", "number", "02", "name", "销售收款", "useorg", 10L, "enable", "1");
        Host.add("cas_fundflowitem", "number", "01", "name", "采购付款", "useorg", 10L, "enable", "1", "isleaf", true);
        // This item is disabled and should never appear.
        Host.add("cas_fundflowitem", "number", "03", "name", "停用项", "useorg", 10L, "enable", "0");
        Host.add("cas_fundflowitem", "number", "05", "name", "分部项", "useorg", other, "enable", "1", "isleaf", true);
    }

    private static TreeListView open(String formId, Object org, QFilter... listFilters) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId("cas_fundflowitem");
        if (org != null) {
            parameter.setCustomParam("org", org);
        }
        parameter.getListFilterParameter().setQFilters(Arrays.asList(listFilters));
        return (TreeListView) Host.open(parameter, null);
    }

    private static List<String> names(TreeListView view) {
        return view.treeNodes().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void theTreeShowsTheEnabledItemsOfTheDefaultOrgByNumber() {
        // The disabled item 03 is left out, and items sort by number, so 01 comes before 02
        // despite the insertion order.
        assertEquals(Arrays.asList("采购付款", "销售收款"), names(open("bos_list", null)));
        assertEquals(Arrays.asList("分部项"), names(open("bos_list", other)));
    }

    @Test
    void aSearchByOrgMovesTheTreeUnlessAFastFilterIsSet() {
        TreeListView view = open("bos_list", null);
        // While a fast-filter text is set, a search by use org leaves the tree unchanged. Once it
        // is cleared, the same search switches the tree to the other org's items.
        view.fastFilter("收款");
        view.search("useorg.id", other);
        assertEquals(Arrays.asList("采购付款", "销售收款"), names(view));
        view.fastFilter();
        view.search("useorg.id", other);
        assertEquals(Arrays.asList("分部项"), names(view));

        // Refreshing requeries the tree, so the new item 04 appears ahead of 05 by number.
        Host.add("cas_fundflowitem", "number", "04", "name", "新项", "useorg", other, "enable", "1");
        view.itemClick("toolbarap", "tblrefresh");
        assertEquals(Arrays.asList("新项", "分部项"), names(view));
    }

    @Test
    void withNothingCachedTheTreeTakesTheListFiltersWithoutIsleaf() {
        // With no cached state the tree form takes the list filters but drops the isleaf
        // condition. The non-leaf 02 still shows because it meets number < 03 and the use-org
        // filter.
        QFilter leafBelow03 = new QFilter("isleaf", "=", true).and(new QFilter("number", "<", "03"));
        TreeListView view = open("cas_fundflowitemtreelistf7", null, leafBelow03, new QFilter("useorg", "=", 10L));
        assertEquals(Arrays.asList("采购付款", "销售收款"), names(view));
    }
}
