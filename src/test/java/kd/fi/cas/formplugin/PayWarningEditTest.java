/*
 * Checks the pay-warning setting form: its org picker, the removal of a lone empty row on load,
 * and the data-changed flag around editing and saving. Orgs are added with a bank flag, and grants
 * go to user 7, the logged-in user.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class PayWarningEditTest {
    /**
     * Permission item id under which the org picker's grants are given; orgs granted under it
     * appear in the picker.
     */
    private static final String ADD = "47156aff000000ac";

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(7L);
    }

    private static Object org(String number, boolean bank) {
        return Host.add("bos_org", "number", number, "name", number, "fisbank", bank).getPkValue();
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void orgPickerListsAuthorisedBankOrgsNotUsedByOtherRows() {
        Object a = org("A", true);
        Object b = org("B", true);
        Object notBank = org("C", false);
        Object notGranted = org("D", true);
        // C is granted but is not a bank org, so it must not be offered.
        Host.grant(7L, "cas", "cas_paywarnset", ADD, a, b, notBank);
        // D is granted only to user 8 and, for user 7, under a different permission item; neither
        // grant makes it appear.
        Host.grant(8L, "cas", "cas_paywarnset", ADD, notGranted);
        Host.grant(7L, "cas", "cas_paywarnset", "47150e89000000ac", notGranted);
        DynamicObject set = Host.add("cas_paywarnset", "entry", new Object[][]{{"org", a}, {"org", null}});

        FormView view = Host.load("cas_paywarnset", set.getPkValue());
        // Row 1 leaves out A because row 0 already uses it, while row 0 still sees its own org A.
        assertEquals(Arrays.asList(b), pks(view.f7("org", 1)));
        assertEquals(Arrays.asList(a, b), pks(view.f7("org", 0)));
    }

    @Test
    void aLoneEmptyRowIsRemovedOnLoadWithoutMarkingTheDataChanged() {
        DynamicObject set = Host.add("cas_paywarnset", "entry", new Object[][]{{"org", null}});
        FormView view = Host.load("cas_paywarnset", set.getPkValue());
        // A single row with no org is dropped on load, and dropping it does not count as a change.
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
        assertFalse(view.getModel().isDataChanged());
    }

    @Test
    void savedDataIsNotMarkedChanged() {
        Object a = org("A", true);
        // With two empty rows there is a row 0 to edit after load.
        DynamicObject set = Host.add("cas_paywarnset", "entry", new Object[][]{{"org", null}, {"org", null}});
        FormView view = Host.load("cas_paywarnset", set.getPkValue());
        view.edit("org", a, 0);
        assertTrue(view.getModel().isDataChanged());
        assertTrue(view.operate("save").isSuccess());
        // A successful save resets the changed flag.
        assertFalse(view.getModel().isDataChanged());
    }
}
