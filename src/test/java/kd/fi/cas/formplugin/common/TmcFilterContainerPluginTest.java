/*
 * Tests that the account pickers in the cash-management filter panels offer only the accounts of
 * organisations granted to the logged-in user for the bill. Each test starts from a reset host
 * with user 1 logged in. There are two finance orgs, and each has one bank account and one cash
 * account. Grants are added partway through a test, so the same picker call is expected to return
 * more records after each grant.
 */
package kd.fi.cas.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class TmcFilterContainerPluginTest {
    /**
     * The granted org and the two accounts it owns are the only records the assertions expect a
     * picker to return.
     */
    private DynamicObject granted;
    private DynamicObject usedAccount;
    private DynamicObject cashAccount;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        granted = Host.add("bos_org", "name", "总公司", "fisbank", true);
        DynamicObject other = Host.add("bos_org", "name", "分公司", "fisbank", true);
        usedAccount = Host.add("bd_accountbanks", "name", "基本户");
        DynamicObject otherAccount = Host.add("bd_accountbanks", "name", "分公司户");
        // A bank account belongs to an org through a row in the use-org table, not through a field
        // on the account, so each account here is usable by exactly one org.
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", usedAccount.getPkValue(), granted.getPkValue());
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", otherAccount.getPkValue(), other.getPkValue());
        cashAccount = Host.add("cas_accountcash", "name", "现金", "org", granted.getPkValue());
        // The other org's cash account is not kept in a field, because it exists only to be
        // filtered out.
        Host.add("cas_accountcash", "name", "分公司现金", "org", other.getPkValue());
    }

    /**
     * Reduces records to their primary keys, so the expected ids can be compared with a plain
     * list.
     */
    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theListPanelOffersTheAccountsOfGrantedOrgs() {
        ListView list = Host.list("bos_list", "cas_paybill");
        assertEquals(0, list.filterF7("payeracctbank.id").size());
        // Granting an org that owns no account still gives an empty list, so the filter follows
        // account ownership by granted orgs and not the mere existence of a grant.
        Host.grant(1L, "cas", "cas_paybill", "47150e89000000ac", Host.add("bos_org", "name", "无账户", "fisbank", true).getPkValue());
        assertEquals(0, list.filterF7("payeracctbank.id").size());
        Host.grant(1L, "cas", "cas_paybill", "47150e89000000ac", granted.getPkValue());
        // After the owning org is granted, exactly its bank account appears, and the cash-account
        // field is narrowed by the same grant.
        assertEquals(Collections.singletonList(usedAccount.getPkValue()), pks(list.filterF7("payeracctbank.id")));
        assertEquals(Collections.singletonList(cashAccount.getPkValue()), pks(list.filterF7("payeracctcash.id")));
    }

    @Test
    void aFormPanelTakesItsBillAndAppFromTheFormConfig() {
        Host.grant(1L, "cas", "cas_recbill", "47150e89000000ac", granted.getPkValue());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_accountfilterpanel");
        // The panel form is opened with a formId parameter naming the receipt bill, and the panel
        // takes its bill from that parameter rather than from its own form id.
        FormView view = Host.open(parameter, null, "formId", "cas_recbill");
        FilterContainer panel = view.getControl("filtercontainerap");
        assertEquals("cas_recbill", panel.getBillFormId());
        // The filters the picker would apply are run against a fresh store load to see which
        // accounts they let through.
        List<QFilter> filters = panel.openF7("am_accountbank").getQfilters();
        assertEquals(Collections.singletonList(usedAccount.getPkValue()), pks(Store.load("am_accountbank", filters.toArray(new QFilter[0]))));
    }
}
