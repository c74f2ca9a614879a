/*
 * Tests the core-bill setting edit form: its default report-column rows, read-only opening of
 * preset records, clearing of unused tabs on save, the field picker for the request-bill field,
 * and the object-property picker that builds a parent-child tree entry. Each test opens the form
 * on a fresh host with user 1 logged in. A picker is checked by reading the FormShowParameter the
 * view recorded, opening it as a child of the view, returning data and then closing it. The
 * parent's model is only checked after the close.
 */
package kd.fi.cas.formplugin.corebil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class CoreBillSettingEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    /**
     * Collects one field from every row of an entry in row order, so a row without a value shows
     * as null in its slot.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void aNewSettingStartsWithTheLockedCoreColumnsAndAPresetOpensReadOnly() {
        FormView view = Host.open("cas_corebillsetting");
        // A new setting starts with three fixed report rows. The third has no batch tag, which is
        // why a null is expected in that position.
        assertEquals(Arrays.asList("核心单据ID", "核心单据编号", "核心单据行ID"), column(view, "showrepentry", "repparamname"));
        assertEquals(Arrays.asList("e_corebillid", "e_corebillno", "e_corebillentryid"), column(view, "showrepentry", "reptag"));
        assertEquals(Arrays.asList("corebillid", "corebillno", null), column(view, "showrepentry", "repbatchtag"));
        assertFalse(view.isEnabled("reptag", 2));
        // A record stored with ispreset true opens in VIEW status, so a preset setting cannot be
        // edited.
        assertEquals(OperationStatus.VIEW, Host.load("cas_corebillsetting", Host.add("cas_corebillsetting", "ispreset", true).getPkValue())
                .getFormShowParameter().getStatus());
    }

    @Test
    void savingWithoutOccupyOrWriteBackClearsTheirTabs() {
        FormView view = Host.open("cas_corebillsetting");
        view.edit("occupycloud", "fi");
        view.getModel().createNewEntryRow("occupytreeentry");
        // Only write-back is switched on. Saving therefore empties the occupy tree entry and
        // clears occupycloud, but keeps backcloud.
        view.edit("writeback", true);
        view.edit("backcloud", "fi");
        view.operate("save");
        assertTrue(view.getModel().getEntryEntity("occupytreeentry").isEmpty());
        assertNull(view.getModel().getValue("occupycloud"));
        assertEquals("fi", view.getModel().getValue("backcloud"));
    }

    @Test
    void aPickedFieldFillsTheCurrentRow() {
        FormView view = Host.open("cas_corebillsetting");
        // The business type is set before the picker is clicked, and the tree nodes sent to the
        // picker are expected to include corebillno.
        view.edit("biztype", "cas_batchclaim_info");
        view.click("reqbillfieldprop");
        FormShowParameter picker = view.shownForms().get(0);
        assertEquals("botp_selectfield", picker.getFormId());
        assertTrue(((String) picker.getCustomParam("treenodes")).contains("corebillno"));
        // Data returned from the picker reaches the current row, filling both the property and its
        // display name.
        FormView chosen = Host.open(picker, view);
        chosen.returnDataToParent("corebillno");
        chosen.close();
        assertEquals("corebillno", view.getModel().getValue("reqbillfieldprop", 0));
        assertEquals("核心单据编号", view.getModel().getValue("reqbillfieldname", 0));
        // Closing the picker without returning data leaves the row as it was.
        Host.open(picker, view).close();
        assertEquals("corebillno", view.getModel().getValue("reqbillfieldprop", 0));
    }

    @Test
    void objectPropertiesBecomeTreeRowsUnderTheirParents() {
        Object object = Host.add("bos_entityobject", "number", "cas_recbill").getPkValue();
        FormView view = Host.open("cas_corebillsetting");
        // With no display object chosen, the operation only shows a tip and opens no picker.
        view.operate("backaddprop");
        assertTrue(view.shown().contains("tip:请先选择显示对象。"));
        view.edit("recshowobject", object);
        view.operate("backaddprop");
        FormShowParameter picker = view.shownForms().get(0);
        assertEquals(Arrays.asList("openapi_entity_property", "选择对象属性", object, "rectreeentry", "REAL_ENTRIES"), Arrays.asList(picker.getFormId(),
                picker.getCaption(), picker.getCustomParam("entityId"), picker.getCustomParam("$type"), picker.getCustomParam("$ShowProperty")));
        FormView orphan = Host.open(picker, view);
        // A child property whose parent entry is not in the returned list is refused, and the
        // error names the missing parent.
        orphan.returnDataToParent(props(prop("entryentity.e_amount", "Entries@Entries", "@Entries", "amount")));
        orphan.close();
        assertEquals("error:请先添加上级属性 entryentity。", view.shown().get(view.shown().size() - 1));

        FormView properties = Host.open(picker, view);
        // The header field billno has no parent type and produces no tree row. Only the entry and
        // its child become rows.
        properties.returnDataToParent(props(prop("billno", null, null, "text"), prop("entryentity", "Entries@Entries", "@Entries", "Entries"),
                prop("entryentity.e_amount", "Entries@Entries", "@Entries", "amount")));
        properties.close();
        List<DynamicObject> rows = view.getModel().getEntryEntity("rectreeentry");
        // Each row's tag is the last segment of the full number. The entry sits at level 1, the
        // child at level 2, and the child's pid is the entry row's id.
        assertEquals(Arrays.asList("entryentity", "e_amount"), rows.stream().map(r -> r.get("recparamtag")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 2), rows.stream().map(r -> r.get("reclevel")).collect(Collectors.toList()));
        assertEquals(rows.get(0).get("id"), rows.get(1).get("pid"));
    }

    /**
     * Builds one property map in the shape the picker returns. The display name reuses the number.
     */
    private static Map<String, Object> prop(String number, String parentType, String parentAllType, String dataType) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("full_number", number);
        prop.put("parent_data_type", parentType);
        prop.put("parent_all_type", parentAllType);
        prop.put("data_type", dataType);
        prop.put("name", number);
        return prop;
    }

    @SafeVarargs
    private static Map<String, Object> props(Map<String, Object>... props) {
        Map<String, Object> data = new HashMap<>();
        data.put("$data", Arrays.asList(props));
        data.put("$type", "rectreeentry");
        return data;
    }
}
