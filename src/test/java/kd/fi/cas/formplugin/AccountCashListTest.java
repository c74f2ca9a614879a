/*
 * Covers the cash-account list: the status an account opens in, the messages from the close and
 * reopen operations, the picker variant that ignores the user's search, and the options of the
 * opening-org filter. setUp logs in without an org and adds one org flagged both as accounting and
 * as bank, so it can act as both the org and the opening org.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;

class AccountCashListTest {
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司", "fisaccounting", true, "fisbank", true);
    }

    @Test
    void anAccountOpensEditableOnlyWithTheModifyGrantWhileOpen() {
        // closestatus "0" is an open account and "1" a closed one.
        DynamicObject open = Host.add("cas_accountcash", "org", org.getPkValue(), "closestatus", "0");
        DynamicObject closed = Host.add("cas_accountcash", "org", org.getPkValue(), "closestatus", "1");
        ListView list = Host.list("bos_list", "cas_accountcash");
        // Without the modify grant, even an open account opens read-only.
        assertEquals(OperationStatus.VIEW, list.openRow(open.getPkValue()).getStatus());

        // After the grant on this org, an open account opens for editing and a closed one stays
        // view-only; a null key opens a new account as a modal add-new form.
        Host.grant(1L, "cas", "cas_accountcash", "4715a0df000000ac", org.getPkValue());
        assertEquals(OperationStatus.EDIT, list.openRow(open.getPkValue()).getStatus());
        assertEquals(OperationStatus.VIEW, list.openRow(closed.getPkValue()).getStatus());
        assertEquals(OperationStatus.ADDNEW, list.openRow(null).getStatus());
        assertEquals(ShowType.Modal, list.openRow(null).getOpenStyle().getShowType());
    }

    @Test
    void closingAndReopeningReportAndRefresh() {
        ListView list = Host.list("bos_list", "cas_accountcash");
        list.operate("closeacct");
        list.operate("uncloseacct");
        // Each operation shows its success message followed by a refresh, in call order.
        assertEquals(Arrays.asList("success:销户成功。", "refresh", "success:反销户成功。", "refresh"), list.shown());
    }

    @Test
    void thePickerIgnoresTheClientFilter() {
        DynamicObject other = Host.add("bos_org", "name", "分公司");
        Host.add("cas_accountcash", "org", org.getPkValue());
        Host.add("cas_accountcash", "org", other.getPkValue());
        ListView list = Host.list("bos_list", "cas_accountcash");
        // A search on org id narrows the normal list to one row.
        list.search("org.id", org.getPkValue());
        assertEquals(1, list.rows().size());

        // The bos_listf7 picker on the same entity returns both accounts despite the same search.
        ListView picker = Host.list("bos_listf7", "cas_accountcash");
        picker.search("org.id", org.getPkValue());
        assertEquals(2, picker.rows().size());
    }

    @Test
    void theOpeningOrgFilterOffersGrantedAccountingOrgs() {
        // With no grant, the filter offers a single item with value "0" and an empty caption.
        CommonFilterColumn none = (CommonFilterColumn) Host.list("bos_list", "cas_accountcash").filterColumn("openorg.name");
        assertEquals(Collections.singletonList("0"), values(none));
        assertEquals("", none.getComboItems().get(0).getCaption().getLocaleValue());

        // After the grant, the only item is the granted org's id and name, and the empty default
        // means no org is preselected.
        Host.grant(1L, "cas", "cas_accountcash", "47156aff000000ac", org.getPkValue());
        CommonFilterColumn granted = (CommonFilterColumn) Host.list("bos_list", "cas_accountcash").filterColumn("openorg.name");
        assertEquals(Collections.singletonList(org.getPkValue().toString()), values(granted));
        assertEquals("总公司", granted.getComboItems().get(0).getCaption().getLocaleValue());
        assertEquals(Collections.singletonList(""), granted.getDefaultValues());
    }

    private static List<String> values(CommonFilterColumn column) {
        return column.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList());
    }
}
