/*
 * Tests how a cross-border transaction type's field entries reshape a pay bill. Each entry names a
 * field and says whether it is seen. Hidden fields are emptied, a combo can be limited to listed
 * values, and seen fields take their defaults. setUp builds one type with hidden, limited and
 * defaulted entries, plus one for a field the form lacks. bill() stores a pay bill and returns its
 * key for Host.load.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import stubs.host.FormView;
import stubs.host.Host;

class PayBillCustomPluginTest {
    private DynamicObject usd;
    private Object crossType;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        usd = Host.add("bd_currency", "name", "美元");
        // paypurpose is limited to the values in virtualvalue, kept in that order (3 then 1), with
        // 3 as its default.
        crossType = Host.add("bei_crosstrantype", "name", "货物贸易", "entry", new Object[][]{
                {"fieldkey", "recemail", "issee", false},
                {"fieldkey", "usage", "issee", false},
                {"fieldkey", "proxybebankname", "issee", false},
                {"fieldkey", "paypurpose", "issee", true, "comboxvalue", "1:货款,2:服务费,3:其他", "islimitvalue", true,
                        "virtualvalue", "3,1", "defaultvalue", "3"},
                {"fieldkey", "feecurrency", "issee", true, "defaultvalueid", usd.getPkValue().toString()},
                {"fieldkey", "feeamount", "issee", true, "defaultvalue", "5"},
                {"fieldkey", "e_ispartpay", "issee", true, "defaultvalue", "true"},
                {"fieldkey", "nosuchfield", "issee", false}}).getPkValue();
    }

    /**
     * Stores a pay bill built from name/value pairs and returns its key.
     */
    private static Object bill(Object... namesAndValues) {
        return Host.add("cas_paybill", namesAndValues).getPkValue();
    }

    @Test
    void theCrossBorderTypeShowsItsFieldsWithTheirDefaults() {
        // The stored bill carries values in fields the type hides, so loading shows which of those
        // values get cleared.
        FormView view = Host.load("cas_paybill", bill("crosstrantype", crossType, "usage", "货款", "recemail", "a@b.cn",
                "proxybebankname", "花旗", "paypurpose", "2", "entry", new Object[][]{{"e_remark", "1"}, {"e_remark", "2"}}));
        DynamicObject data = view.getModel().getDataEntity();
        assertFalse(view.isVisible("usage"));
        // The hidden usage and proxybebankname are emptied. recemail's entry also has issee false,
        // yet its value is kept.
        assertNull(data.get("usage"));
        assertEquals("a@b.cn", data.get("recemail"));
        assertNull(data.get("proxybebankname"));
        // The hidden proxy bank fields are written to the page cache as a JSON visibility map.
        assertEquals("{\"proxybebankname\":false}", view.getPageCache().get("proxyBeBankFieldVisible"));
        assertEquals(Arrays.asList("3", "1"), ((ComboEdit) view.getControl("paypurpose")).getComboItems().stream()
                .map(item -> item.getValue()).collect(Collectors.toList()));
        // The stored "2" is not among the allowed values, so it is replaced by the default 3.
        assertEquals("3", data.get("paypurpose"));
        assertEquals(usd.getPkValue(), data.getDynamicObject("feecurrency").getPkValue());
        // An empty fee amount takes the default 5, while a bill that already holds 7 keeps 7.
        assertEquals(0, new BigDecimal(5).compareTo(data.getBigDecimal("feeamount")));
        FormView kept = Host.load("cas_paybill", bill("crosstrantype", crossType, "feeamount", 7));
        assertEquals(0, new BigDecimal(7).compareTo(kept.getModel().getDataEntity().getBigDecimal("feeamount")));
        // The e_ispartpay default of true is applied to every existing entry row and also to a row
        // added afterwards.
        assertTrue(data.getDynamicObjectCollection("entry").stream().allMatch(row -> row.getBoolean("e_ispartpay")));

        int added = view.getModel().createNewEntryRow("entry");
        assertTrue(view.getModel().getEntryEntity("entry").get(added).getBoolean("e_ispartpay"));
    }

    @Test
    void withoutATypeNothingChangesUntilOneIsChosen() {
        // A bill without a type shows usage and keeps its value.
        FormView view = Host.load("cas_paybill", bill("usage", "货款"));
        assertTrue(view.isVisible("usage"));
        assertEquals("货款", view.getModel().getValue("usage"));
        // Choosing the type on an open form applies the same rules at once.
        view.edit("crosstrantype", crossType);
        assertFalse(view.isVisible("usage"));
        assertNull(view.getModel().getValue("usage"));
        assertEquals("3", view.getModel().getValue("paypurpose"));
    }
}
