/*
 * Drives the cas_condition form through the stub host and checks two things: which entity and
 * columns its filter grid gets from the custom parameters, and how clicks on the field tree build
 * an expression that the OK button then checks. setUp resets the host and logs in user 1 before
 * each test. Every view is opened fresh through the open helper.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import stubs.host.FormView;
import stubs.host.Host;

class CasConditionEditTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    /**
     * Builds the show parameter from alternating key/value arguments, so keys must be Strings and
     * the count must be even, or params[i + 1] runs past the end. With no arguments the form opens
     * with no custom parameters, which the last check of the first test relies on.
     */
    private static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_condition");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    private static List<Object> columns(FormView view) {
        // Maps each filter column to its fieldName. A null column list, as bei_transdetail_cas
        // gives, would throw here, so that case is asserted directly on the grid instead.
        return ((FilterGrid) view.getControl("ffiltergrid")).getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList());
    }

    @Test
    void theGridTakesTheEntityAndLeavesOutTheExchangeCommission() {
        FormView head = open("entitynumber", "cas_exchangebill", "onlyheadfield", "true");
        assertEquals("cas_exchangebill", ((FilterGrid) head.getControl("ffiltergrid")).getEntityNumber());
        // With onlyheadfield set, an entry field such as entryentity.e_remark is left out while a
        // head field like billno stays. Without the flag the entry field comes back.
        assertFalse(columns(head).contains("commissionfee"));
        assertFalse(columns(head).contains("entryentity.e_remark"));
        assertTrue(columns(head).contains("billno"));
        assertTrue(columns(open("entitynumber", "cas_exchangebill")).contains("entryentity.e_remark"));
        FilterGrid plain = open("entitynumber", "bei_transdetail_cas").getControl("ffiltergrid");
        assertEquals("bei_transdetail_cas", plain.getEntityNumber());
        // This entity gets no column list at all, so the grid holds null rather than an empty
        // list.
        assertNull(plain.getFilterColumns());
        // With no entitynumber parameter the grid is left without an entity.
        assertNull(((FilterGrid) open().getControl("ffiltergrid")).getEntityNumber());
    }

    @Test
    void clickedFieldsJoinTheExpressionAndABadOneIsRefused() {
        // non_fields is passed as a JSON array string naming the entity's node.
        FormView view = open("non_fields", "[\"bei_transdetail_cas\"]");
        TreeView tree = view.getControl("tv_fields");
        tree.clickNode("bei_transdetail_cas");
        // Clicking the entity node and then its field writes only the field name into the
        // expression.
        tree.clickNode("description");
        assertEquals("description", view.getModel().getValue("fexpression"));
        // The opening parenthesis has no partner, so OK shows exactly one bracket-mismatch error
        // and the form stays open.
        view.edit("fexpression", "(description = 'x'");
        view.click("btnok");
        assertEquals(Collections.singletonList("error:表达式的括号不匹配。"), view.shown());
        assertFalse(view.isClosed());
        // Once the brackets balance, OK returns JSON that carries the expression, and the form
        // closes.
        view.edit("fexpression", "(description = 'x')");
        view.click("btnok");
        assertTrue(((String) view.getReturnData()).contains("\"expression\":\"(description = 'x')\""));
        assertTrue(view.isClosed());
    }
}
