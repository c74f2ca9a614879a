/*
 * Checks how bank accounts on a pay application bring in institution codes and names. A payee
 * account fills and locks the institution fields on its own row and copies them to the same row
 * index in the other entry. A payer account fills the payer institution code, and changing the
 * payment type clears every row's business type. `setUp` stores two accounts whose banks carry a
 * union number and one account with no bank.
 */
package kd.fi.cas.formplugin.payapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.FormView;
import stubs.host.Host;

class PayApplyElecPaymentEditTest {
    private Object walletA;
    private Object walletB;
    private Object plain;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        walletA = Host.add("bd_accountbanks", "name", "钱包A", "bank", Host.add("bd_finorginfo", "name", "甲行", "union_number", "A01").getPkValue()).getPkValue();
        walletB = Host.add("bd_accountbanks", "name", "钱包B", "bank", Host.add("bd_finorginfo", "name", "乙行", "union_number", "B01").getPkValue()).getPkValue();
        plain = Host.add("bd_accountbanks", "name", "无行号").getPkValue();
    }

    /**
     * Adds one row to each of cas_payinfo and cas_payapplyentry so that row index 1 exists in both
     * for the edits below.
     */
    private static FormView twoRows() {
        FormView view = Host.open("cas_payapplybill");
        view.getModel().createNewEntryRow("cas_payinfo");
        view.getModel().createNewEntryRow("cas_payapplyentry");
        return view;
    }

    @Test
    void aPayeeAccountLocksItsInstitutionOnItsOwnRowAndCopiesIt() {
        FormView view = twoRows();
        view.edit("e_payeeaccbank", walletA, 0);
        view.edit("e_payeeaccbank", walletB, 1);
        // Each row takes the code and name from its own account's bank; row 0 and row 1 do not
        // overwrite each other.
        assertEquals(Arrays.asList("A01", "甲行", "B01", "乙行"), Arrays.asList(view.getModel().getValue("e_institutioncode", 0),
                view.getModel().getValue("e_institutionname", 0), view.getModel().getValue("e_institutioncode", 1),
                view.getModel().getValue("e_institutionname", 1)));
        // The institution code of row 1 is also copied into entry_recinstitutioncode at index 1.
        assertEquals("B01", view.getModel().getValue("entry_recinstitutioncode", 1));
        // A code filled from the account is locked against manual editing on that row.
        assertFalse(view.isEnabled("e_institutioncode", 1));

        // An account with no bank clears the code and unlocks the field so it can be typed in.
        view.edit("e_payeeaccbank", plain, 1);
        assertNull(view.getModel().getValue("e_institutioncode", 1));
        assertTrue(view.isEnabled("e_institutioncode", 1));
        // A hand-typed institution name is still copied to entry_recinstitutionname on the same
        // index.
        view.edit("e_institutionname", "手填", 1);
        assertEquals("手填", view.getModel().getValue("entry_recinstitutionname", 1));
    }

    @Test
    void thePayerAccountBringsItsInstitutionAndAPaymentTypeClearsBusinessTypes() {
        FormView view = twoRows();
        // The payer account's bank union number goes to entry_payinstitutioncode on the same row.
        view.edit("entry_payeraccbank", walletB, 1);
        assertEquals("B01", view.getModel().getValue("entry_payinstitutioncode", 1));
        view.edit("e_businesstype", "WALLETUP", 0);
        view.edit("e_businesstype", "WALLETUP", 1);
        // Setting the header paymenttype clears e_businesstype on both rows and then refreshes
        // cas_payapplyentry, recorded as the last shown item.
        view.edit("paymenttype", "DCEP");
        assertEquals(Arrays.asList(null, null), Arrays.asList(view.getModel().getValue("e_businesstype", 0),
                view.getModel().getValue("e_businesstype", 1)));
        assertEquals("update:cas_payapplyentry", view.shown().get(view.shown().size() - 1));
    }
}
