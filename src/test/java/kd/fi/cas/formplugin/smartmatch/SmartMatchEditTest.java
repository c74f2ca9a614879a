/*
 * Checks the smart-match rule form. It covers the biz types and date fields the combos offer for a
 * direction, what is locked on a saved rule, how direction and biz-type changes reset the rule
 * rows, and how granted orgs limit the org picker. It also covers how the match-plan and condition
 * dialogs write back to a row and what saving needs. Each test opens a new rule for user 1, reads
 * dialogs through lastShown, and drives them by opening their show parameters with this view as
 * parent.
 */
package kd.fi.cas.formplugin.smartmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class SmartMatchEditTest {
    private FormView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        view = Host.open("cas_smartmatch");
    }

    /**
     * Returns the combo values, not the captions, in the order the form set them.
     */
    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Returns the most recently requested child form, and throws when nothing has been shown yet.
     */
    private FormShowParameter lastShown() {
        return view.shownForms().get(view.shownForms().size() - 1);
    }

    /**
     * A new rule opens with direction rec and biz types rec, transup, pay and exchange. It fills
     * bizdateprop without marking the model changed and shows only the rec tips.
     */
    @Test
    void aRuleOpensWithItsDirectionsBizTypesDateFieldsAndTips() {
        assertEquals(Arrays.asList("rec", "transup", "pay", "exchange"), items(view, "biztype"));
        assertEquals(Arrays.asList("bizdate", "createtime", "expectdate"), items(view, "bizdateprop"));
        assertEquals("bizdate", view.getModel().getValue("bizdateprop"));
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isVisible("flex_rectips") && !view.isVisible("flex_paytips"));
        // The rule is stored directly and then opened as an existing record. Direction pay lists
        // six biz types, and the row date field offers bizdate and exratedate and must be filled.
        // Number, direction and biz type are locked, and no tips show.
        DynamicObject saved = Host.add("cas_smartmatch", "number", "R1", "direction", "pay", "biztype", "agentpay");
        FormView edit = Host.load("cas_smartmatch", saved.getPkValue());
        assertEquals(Arrays.asList("pay", "agentpay", "transdown", "rec", "transhandle", "exchange"), items(edit, "biztype"));
        assertEquals(Arrays.asList("bizdate", "exratedate"), items(edit, "entrybizdateprop"));
        assertTrue(((FieldEdit) edit.getControl("entrybizdateprop")).isMustInput());
        assertFalse(edit.isEnabled("number") || edit.isEnabled("direction") || edit.isEnabled("biztype"));
        assertFalse(edit.isVisible("flex_rectips") || edit.isVisible("flex_paytips"));
    }

    /**
     * Choosing a biz type replaces the rule rows with one blank row whose e_matchbyentry is true.
     * Once the direction is cleared, choosing a biz type only shows a tip, and transup stays.
     */
    @Test
    void aBizTypeNeedsADirectionAndEitherChangeResetsTheRules() {
        view.edit("e_rulesname", "旧规则", 0);
        view.edit("biztype", "transup");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("", view.getModel().getValue("e_rulesname", 0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("e_matchbyentry", 0));
        view.edit("direction", null);
        view.edit("biztype", "pay");
        assertTrue(view.shown().contains("tip:请先选择流水方向。"));
        assertEquals("transup", view.getModel().getValue("biztype"));
    }

    /**
     * Of three bank orgs, only a and b are granted on the rule's permission item. With a taken on
     * row 0, the F7 on row 1 offers only b, while the list's range parameter still holds both
     * granted orgs.
     */
    @Test
    void theOrgPickerOffersTheGrantedOrgsNotOnOtherRows() {
        Object a = Host.add("bos_org", "fisbank", true).getPkValue();
        Object b = Host.add("bos_org", "fisbank", true).getPkValue();
        Host.add("bos_org", "fisbank", true);
        Host.grant(1L, "cas", "cas_smartmatch", "47156aff000000ac", a, b);
        view.getModel().createNewEntryRow("org_entry");
        view.getModel().createNewEntryRow("org_entry");
        view.edit("u_org", a, 0);
        assertEquals(Collections.singletonList(b), view.f7("u_org", 1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(a, b), ((ListShowParameter) lastShown()).getCustomParam("range"));
    }

    /**
     * The row's old plan is passed to cas_matchplan together with the rule's biz type and
     * direction. The returned map is split: displayInfo goes into the visible e_matchplan and
     * matchplanInfo into the hidden e_matchplan_real_TAG. Ticking e_matchbyentry afterwards clears
     * the visible plan.
     */
    @Test
    void theMatchPlanDialogFillsTheRowsPlan() {
        view.edit("e_matchplan_real_TAG", "{old}", 0);
        view.click("e_matchplan");
        FormShowParameter plan = lastShown();
        assertEquals(Arrays.asList("cas_matchplan", "pay", "rec", "{old}"), Arrays.asList(plan.getFormId(), plan.getCustomParam("biztype"),
                plan.getCustomParam("direction"), plan.getCustomParam("matchplanInfo")));
        FormView dialog = Host.open(plan, view);
        Map<String, Object> data = new HashMap<>();
        data.put("matchplanInfo", "{plan}");
        data.put("displayInfo", "金额相等");
        dialog.returnDataToParent(data);
        dialog.close();
        assertEquals(Arrays.asList("金额相等", "{plan}"), Arrays.asList(view.getModel().getValue("e_matchplan", 0), view.getModel().getValue("e_matchplan_real_TAG", 0)));
        view.edit("e_matchbyentry", true, 0);
        assertNull(view.getModel().getValue("e_matchplan", 0));
    }

    /**
     * The detail condition opens cas_condition on bei_transdetail_cas. The returned JSON's
     * exprTran becomes the visible text and the whole JSON becomes the hidden value, and clearing
     * the text sets the hidden value to null. The biz condition's entity follows the biz type
     * (cas_paybill for pay), and with no biz type it only shows a tip.
     */
    @Test
    void theConditionDialogsFillTheRowsConditionsAndNeedABillForTheBillOnes() {
        view.click("e_detailcondition");
        FormShowParameter condition = lastShown();
        assertEquals(Arrays.asList("cas_condition", "bei_transdetail_cas"), Arrays.asList(condition.getFormId(), condition.getCustomParam("entitynumber")));
        assertTrue(condition.getCustomParam("non_fields") != null && condition.getCustomParam("treenodes") != null);
        FormView dialog = Host.open(condition, view);
        dialog.returnDataToParent("{\"expression\":\"amount > 0\",\"exprTran\":\"金额大于0\"}");
        dialog.close();
        assertEquals(Arrays.asList("金额大于0", "{\"expression\":\"amount > 0\",\"exprTran\":\"金额大于0\"}"),
                Arrays.asList(view.getModel().getValue("e_detailcondition", 0), view.getModel().getValue("detailcondition_real_TAG", 0)));
        view.edit("e_detailcondition", "", 0);
        assertNull(view.getModel().getValue("detailcondition_real_TAG", 0));
        view.click("bizcondition");
        assertEquals("cas_paybill", lastShown().getCustomParam("entitynumber"));
        view.edit("biztype", null);
        view.click("e_bizcondition");
        assertTrue(view.shown().contains("tip:请先选择匹配业务单据。"));
    }

    /**
     * A new rule's blank row fails for its missing name and plan, and having no rows at all gives
     * a different tip. One row with a name and only the visible plan text is enough to store the
     * rule.
     */
    @Test
    void savingNeedsRulesWithNamesAndPlans() {
        view.operate("save");
        assertTrue(view.shown().contains("tip:规则项名称或匹配方案不能为空。"));
        view.getModel().deleteEntryData("entryentity");
        view.operate("save");
        assertTrue(view.shown().contains("tip:请填写匹配规则。"));
        view.getModel().createNewEntryRow("entryentity");
        view.edit("e_rulesname", "规则", 0);
        view.edit("e_matchplan", "金额相等", 0);
        view.operate("save");
        assertEquals(1, stubs.host.Store.load("cas_smartmatch", null).size());
    }
}
