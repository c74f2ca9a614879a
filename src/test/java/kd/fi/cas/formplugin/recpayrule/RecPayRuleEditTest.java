/*
 * Tests the receive/pay rule edit form and its list. rule() opens a new rule numbered R1 with the
 * given biztype, and items() reads a combo's values. The tests cover the org F7 limited to granted
 * bank orgs not yet chosen, the condition editor and how it writes back, and which type columns
 * biztype shows. They also cover locking a stored rule, the payer and payee types that follow the
 * chosen type, the save checks, and the list's tips links.
 */
package kd.fi.cas.formplugin.recpayrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowType;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class RecPayRuleEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    private static FormView rule(String biztype) {
        FormView view = Host.open("cas_recpayrule");
        view.edit("number", "R1");
        view.edit("biztype", biztype);
        return view;
    }

    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList());
    }

    @Test
    void theOrgPickerOffersGrantedBankOrgsNotYetChosen() {
        Object a = Host.add("bos_org", "name", "甲", "fisbank", true).getPkValue();
        Object b = Host.add("bos_org", "name", "乙", "fisbank", true).getPkValue();
        // The third bank org gets no grant, so it never appears in the range.
        Host.add("bos_org", "name", "丙", "fisbank", true);
        // The permission item id is passed as is; the grant covers only a and b for this form.
        Host.grant(1L, "cas", "cas_recpayrule", "47156aff000000ac", a, b);
        FormView view = rule("rec");
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().createNewEntryRow("org_entry");
        view.edit("u_org", a, 0);
        // Row 0 already holds a, so row 1 is offered only b, while the picker's range parameter
        // still lists both granted orgs.
        assertEquals(Collections.singletonList(b), view.f7("u_org", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(a, b), ((ListShowParameter) view.shownForms().get(0)).getCustomParam("range"));
    }

    @Test
    void theConditionEditorOpensOnTheFlowFieldsAndItsResultIsKept() {
        FormView view = rule("pay");
        view.getModel().createNewEntryRow("entryentity");
        // The existing filter JSON in the TAG field is handed to the editor as its formula.
        view.edit("e_datafilter_TAG", "{\"expression\":\"a\"}", 0);
        view.click("e_datafilterdesc");
        FormShowParameter editor = view.shownForms().get(0);
        assertEquals(Arrays.asList("cas_condition", "bei_transdetail_cas", "{\"expression\":\"a\"}"), Arrays.asList(editor.getFormId(),
                editor.getCustomParam("entitynumber"), editor.getCustomParam("formula")));
        assertTrue(((String) editor.getCustomParam("treenodes")).contains("\"text\":\"摘要\""));
        assertEquals("[\"bei_transdetail_cas\"]", editor.getCustomParam("non_fields"));
        // Opening the editor also leaves the flow field list in the page cache under e_datafilter.
        assertTrue(view.getPageCache().get("e_datafilter").contains("description"));

        // The editor opens with view as parent, so its OK writes the expression back into row 0's
        // description and TAG.
        FormView condition = Host.open(editor, view);
        condition.edit("fexpression", "description = 'x'");
        condition.click("btnok");
        assertEquals("description = 'x'", view.getModel().getValue("e_datafilterdesc", 0));
        assertTrue(((String) view.getModel().getValue("e_datafilter_TAG", 0)).contains("description = 'x'"));

        // Closing without OK leaves the earlier expression in place.
        Host.open(editor, view).close();
        assertEquals("description = 'x'", view.getModel().getValue("e_datafilterdesc", 0));
        // OK with an empty expression clears both the description and the TAG.
        FormView blank = Host.open(editor, view);
        blank.edit("fexpression", "");
        blank.click("btnok");
        assertEquals("", view.getModel().getValue("e_datafilterdesc", 0));
        assertEquals("", view.getModel().getValue("e_datafilter_TAG", 0));

        // The recticket biztype points the editor at cdm_receivablebill instead of the flow
        // entity.
        FormView ticket = rule("recticket");
        ticket.getModel().createNewEntryRow("entryentity");
        ticket.click("e_datafilterdesc");
        assertEquals("cdm_receivablebill", ticket.shownForms().get(0).getCustomParam("entitynumber"));
    }

    @Test
    void theBusinessTypeDecidesWhichTypesShowAndAStoredRuleIsLocked() {
        FormView view = Host.open("cas_recpayrule");
        // Before biztype is edited, only the receiving type column shows.
        assertTrue(view.isVisible("e_receivingtype"));
        assertFalse(view.isVisible("e_paymenttype"));
        view.edit("biztype", "pay");
        assertTrue(view.isVisible("e_paymenttype"));
        view.getModel().createNewEntryRow("entryentity");
        view.edit("e_payertype", "bd_customer", 0);
        // Switching biztype clears the payer type already set in existing rows.
        view.edit("biztype", "other");
        assertEquals("", view.getModel().getValue("e_payertype", 0));

        // A rule loaded from the store has number and biztype locked, while the column matching
        // its stored biztype stays visible.
        FormView stored = Host.load("cas_recpayrule", Host.add("cas_recpayrule", "number", "R9", "biztype", "rec").getPkValue());
        assertFalse(stored.isEnabled("number"));
        assertFalse(stored.isEnabled("biztype"));
        assertTrue(stored.isVisible("e_receivingtype"));
    }

    @Test
    void aTypeOffersItsPartners() {
        Object part = Host.add("cas_receivingtype", "ispartreceivable", true).getPkValue();
        Object plain = Host.add("cas_receivingtype", "ispartreceivable", false).getPkValue();
        FormView view = rule("rec");
        view.getModel().createNewEntryRow("entryentity");
        // A type with ispartreceivable narrows the payer types to customer and supplier and
        // defaults to customer.
        view.edit("e_receivingtype", part, 0);
        assertEquals(Arrays.asList("bd_customer", "bd_supplier"), items(view, "e_payertype"));
        assertEquals("bd_customer", view.getModel().getValue("e_payertype", 0));
        // A type without the flag offers five payer types and defaults to other; clearing the type
        // empties the payer type.
        view.edit("e_receivingtype", plain, 0);
        assertEquals(Arrays.asList("bd_customer", "bd_supplier", "bos_user", "bos_org", "other"), items(view, "e_payertype"));
        assertEquals("other", view.getModel().getValue("e_payertype", 0));
        view.edit("e_receivingtype", null, 0);
        assertEquals("", view.getModel().getValue("e_payertype", 0));

        FormView pay = rule("pay");
        pay.getModel().createNewEntryRow("entryentity");
        // The pay side works the same way: a partial payment type defaults the payee type to
        // supplier.
        pay.edit("e_paymenttype", Host.add("cas_paymenttype", "ispartpayment", true).getPkValue(), 0);
        assertEquals("bd_supplier", pay.getModel().getValue("e_payeetype", 0));
    }

    @Test
    void savingChecksTheRowsNamesAndRequiredFields() {
        // A rule with no entry rows saves.
        assertTrue(rule("rec").operate("save").isSuccess());
        FormView view = rule("rec");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        view.edit("e_rulesname", "规则", 0);
        // Row 1 has no name, so save fails with the naming error that starts with the rule number.
        assertFalse(view.operate("save").isSuccess());
        view.edit("e_rulesname", "规则二", 1);
        // Once the names are unique, save fails again, now on the empty handling scheme; shown()
        // holds both messages in order.
        assertFalse(view.operate("save").isSuccess());
        assertEquals(Arrays.asList("error:R1: 未录入或重复命名规则项，请正确录入或检查修改。", "tip:入账规则，第1行处理方案不能为空。"), view.shown());

        FormView other = rule("other");
        other.getModel().createNewEntryRow("entryentity");
        other.getModel().createNewEntryRow("entryentity");
        other.edit("e_rulesname", "规则", 0);
        other.edit("e_rulesname", "规则二", 1);
        // Only row 0 gets a handling scheme, and this other-type rule saves.
        other.edit("e_handlebill", "upbill", 0);
        assertTrue(other.operate("save").isSuccess());
        // Two rules exist: the one saved at the start of the test and this one, both numbered R1.
        assertEquals(2, Store.load("cas_recpayrule", null).size());
    }

    @Test
    void theTipsListOpensTheNoticeRulesOrHides() {
        kd.bos.mvc.list.ListView list = Host.list("bos_list", "cas_recpayrule");
        // The view link opens the notice rule list in a new main tab, and hide hides the tips
        // panel.
        list.click("view");
        ListShowParameter rules = (ListShowParameter) list.shownForms().get(0);
        assertEquals(Arrays.asList("cdm_recbill_noticerule", "收款通知规则", ShowType.MainNewTabPage),
                Arrays.asList(rules.getBillFormId(), rules.getCaption(), rules.getOpenStyle().getShowType()));
        list.click("hide");
        assertFalse(list.isVisible("tips"));
    }
}
