/*
 * Tests the currency face value form: an entry row's denomination is built from its face value and
 * unit, and saving refuses a second record for a currency that already has one.
 */
package kd.fi.cas.formplugin.cashcount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class CurrencyFaceValueEditPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
    }

    @Test
    void faceValueAndUnitMakeTheDenomination() {
        FormView view = Host.open("cas_currencyfacevalue");
        view.getModel().createNewEntryRow("entryentity");
        view.edit("unit", "元", 0);
        view.edit("facevalue", 50, 0);
        // Face value 50 and unit "元" join into "50元".
        assertEquals("50元", view.getModel().getValue("denomination", 0));
        view.edit("unit", "角", 0);
        view.edit("unit", null, 0);
        // Clearing the unit keeps the denomination built from the last unit, "50角".
        assertEquals("50角", view.getModel().getValue("denomination", 0));
    }

    @Test
    void aCurrencyTakesOneRecord() {
        DynamicObject cny = Host.add("bd_currency", "number", "CNY", "name", "人民币");
        FormView first = Host.open("cas_currencyfacevalue");
        first.edit("currency", cny.getPkValue());
        assertTrue(first.operate("save").isSuccess());
        Object firstPk = first.getModel().getDataEntity().getPkValue();
        // Saving the same record again succeeds, so the duplicate check does not count the record
        // against itself.
        assertTrue(Host.load("cas_currencyfacevalue", firstPk).operate("save").isSuccess());

        FormView second = Host.open("cas_currencyfacevalue");
        second.edit("currency", cny.getPkValue());
        assertFalse(second.operate("save").isSuccess());
        // The second record for the same currency fails to save and shows one error.
        assertEquals(Collections.singletonList("error:币种已存在。"), second.shown());
    }
}
