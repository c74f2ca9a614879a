/*
 * Tests the app parameter form, opened from a system-parameter parent whose org field is set. The
 * tests take cs105 as the booking mode, cs104 as the journal-date choice, cs109 as a field one
 * mode clears and cs1046 as a comma-separated multi-choice. A change of cs105 that conflicts with
 * the org's current-period journals is rolled back, with a tip shown on the parent. Journals in
 * other periods don't count.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import stubs.host.FormView;
import stubs.host.Host;

class AppParameterPluginTest {
    private Object org;
    private Object earlierPeriod;
    private Object currentPeriod;
    private FormView parent;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "100", "name", "总部", "fisbank", true).getPkValue();
        earlierPeriod = Host.add("bd_period", "number", "2026-11").getPkValue();
        currentPeriod = Host.add("bd_period", "number", "2026-12").getPkValue();
        // This record gives the org its current period; the other period only holds journals that
        // must be ignored.
        Host.add("cas_cashmgtinit", "org", org, "currentperiod", currentPeriod);
        parent = Host.open("bos_sysparam");
        parent.edit("orgfield", org);
    }

    /**
     * The parent is passed so that the form's tips are shown on it.
     */
    private FormView openParameters() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_appparameter");
        return Host.open(parameter, parent);
    }

    private static List<String> journalDateItems(FormView view) {
        return ((ComboEdit) view.getControl("cs104")).getComboItems().stream()
                .map(item -> item.getValue() + " " + item.getCaption()).collect(Collectors.toList());
    }

    @Test
    void journalDateItemsFollowTheBookingMode() {
        FormView view = openParameters();
        // By default there are three items, with value 3 placed between 1 and 2.
        assertEquals(Arrays.asList("1 按业务日期", "3 按记账日期", "2 按系统日期"), journalDateItems(view));
        view.edit("cs109", "x");
        // Mode 0 drops the item with value 3 and leaves cs109 as it was; mode 2 then clears cs109.
        view.edit("cs105", "0");
        assertEquals(Arrays.asList("1 按业务日期", "2 按系统日期"), journalDateItems(view));
        assertEquals("x", view.getModel().getValue("cs109"));
        view.edit("cs105", "2");
        assertNull(view.getModel().getValue("cs109"));
    }

    @Test
    void aConflictingBookingModeIsRolledBackWithTheTipOnTheParent() {
        Host.add("cas_bankjournal", "org", org, "period", earlierPeriod, "sourcebilltype", "cas_paybill");
        Host.add("cas_cashjournal", "org", org, "period", earlierPeriod, "sourcebilltype", "cas_paybill");
        FormView view = openParameters();
        // Only earlier-period journals exist, so the switch to mode 2 goes through with no tip.
        view.edit("cs105", "2");
        assertEquals("2", view.getModel().getValue("cs105"));
        assertTrue(parent.shown().isEmpty());

        // A current-period cash journal from a voucher makes the switch back to 0 fail: the value
        // stays 2, the parent gets the tip, and cs104 keeps all three items.
        Host.add("cas_cashjournal", "org", org, "period", currentPeriod, "sourcebilltype", "gl_voucher");
        view.edit("cs105", "0");
        assertEquals("2", view.getModel().getValue("cs105"));
        assertEquals(Collections.singletonList("tip:当前组织的当前期间已经存在非单据登记的现金日记账，不能修改登账方式。"), parent.shown());
        assertEquals(Arrays.asList("1 按业务日期", "3 按记账日期", "2 按系统日期"), journalDateItems(view));
    }

    @Test
    void eachModeRefusesTheJournalsItCannotHaveMade() {
        Host.add("cas_bankjournal", "org", org, "period", currentPeriod, "sourcebilltype", "cas_paybill");
        FormView view = openParameters();
        // With a current-period bank journal from a pay bill, mode 1 leaves the value empty and
        // mode 3 is accepted, but the later switch from 3 to 0 is refused. The parent ends with
        // two tips: one about a non-voucher bank journal and one about any bank journal.
        view.edit("cs105", "1");
        assertEquals("", view.getModel().getValue("cs105"));
        view.edit("cs105", "0");
        view.edit("cs105", "3");
        assertEquals("3", view.getModel().getValue("cs105"));
        view.edit("cs105", "0");
        assertEquals("3", view.getModel().getValue("cs105"));
        assertEquals(Arrays.asList("tip:当前组织的当前期间已经存在非凭证登记的银行日记账，不能修改登账方式。",
                "tip:当前组织的当前期间已经存在银行日记账，不能修改登账方式。"), parent.shown());
    }

    @Test
    void choosingDiffAddsFee() {
        FormView view = openParameters();
        // Picking DIFF also adds FEE; the stored string gets a trailing comma, and the view is
        // told to update cs1046.
        view.edit("cs1046", "A,DIFF");
        assertEquals("A,DIFF,FEE,", view.getModel().getValue("cs1046"));
        assertEquals(Collections.singletonList("update:cs1046"), view.shown());
    }
}
