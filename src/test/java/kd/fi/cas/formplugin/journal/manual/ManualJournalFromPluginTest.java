/*
 * Exercises a dialog that receives a count through the custom parameter sum and shows it in a
 * label. On OK it either shows a tip when no radio option is chosen, or returns the chosen value
 * and closes.
 */
package kd.fi.cas.formplugin.journal.manual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import stubs.host.FormView;
import stubs.host.Host;

class ManualJournalFromPluginTest {
    private FormView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_manualjournalfrom");
        // The count 12 passed here comes back in the label as (共12条).
        parameter.setCustomParam("sum", 12);
        view = Host.open(parameter, null);
    }

    @Test
    void labelShowsTheCountPassedByTheCaller() {
        assertEquals("(共12条)", ((Label) view.getControl("sum")).getText());
    }

    @Test
    void okWithoutAChoiceGivesTheTip() {
        view.click("btnok");
        assertEquals(Collections.singletonList("tip:请选择删除方式。"), view.shown());
        // Without a choice, OK returns nothing and the dialog stays open.
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());
    }

    @Test
    void okReturnsTheChosenMethodAndCloses() {
        // Choosing option "2" makes that same string the return data.
        view.edit("radiogroupfield", "2");
        view.click("btnok");
        assertEquals("2", view.getReturnData());
        assertTrue(view.isClosed());
    }
}
