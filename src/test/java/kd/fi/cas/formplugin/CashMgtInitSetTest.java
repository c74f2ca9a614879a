/*
 * Exercises the cash management initial-setting form in four areas: the defaults it fills for an
 * org, the sync button, the start-period lookup filter, and the save checks. setUp adds an org,
 * two currencies, an exchange rate table and a period type, which the tests wire into books and
 * periods. Views open through open(), which turns alternating arguments into custom parameters.
 * pk() reads a base-data field as its key, or null when the field is empty.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import stubs.host.FormView;
import stubs.host.Host;

class CashMgtInitSetTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject rates;
    private DynamicObject monthly;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币");
        usd = Host.add("bd_currency", "name", "美元");
        rates = Host.add("bd_exratetable", "name", "基准汇率表");
        monthly = Host.add("bd_periodtype", "name", "自然月");
    }

    /**
     * Alternating key/value arguments: keys must be Strings and the count even, or the cast or
     * params[i + 1] fails.
     */
    private static FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_cashmgtinitset");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    private static Object pk(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        // A base-data field holds a DynamicObject, and mapping an empty field to null lets
        // assertNull check that nothing was filled in.
        return value == null ? null : value.getPkValue();
    }

    @Test
    void theOrgComesLockedWithTheBasisBookCurrencyAndTheGivenPeriods() {
        // A book of this book type (accounttype "1") for the org is where the expected currency
        // and rate table come from.
        DynamicObject basis = Host.add("bd_accountbookstype", "accounttype", "1");
        Host.add("gl_accountbook", "org", org.getPkValue(), "bookstype", basis.getPkValue(), "basecurrency", cny.getPkValue(),
                "exratetable", rates.getPkValue());
        DynamicObject period = Host.add("bd_period", "periodtype", monthly.getPkValue());
        // org is passed as a list of keys, while periodtype, startperiod and id pass straight
        // through to the fields.
        FormView view = open("org", Collections.singletonList(org.getPkValue()), "periodtype", monthly.getPkValue(),
                "startperiod", period.getPkValue(), "id", 77L);
        // The org multi-select stores rows whose fbasedataid_id is the org key, and the field is
        // disabled once it is filled from the parameter.
        assertEquals(org.getPkValue(), ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).get("fbasedataid_id"));
        assertFalse(view.isEnabled("org"));
        assertEquals(cny.getPkValue(), pk(view, "standardcurrency"));
        assertEquals(rates.getPkValue(), pk(view, "exratetable"));
        assertEquals(period.getPkValue(), pk(view, "startperiod"));
        assertEquals(77L, view.getModel().getValue("id"));

        // With no org parameter, no currency is filled in.
        assertNull(pk(open(), "standardcurrency"));
    }

    @Test
    void withoutABookTheOrgsBaseCurrencyServesUnlessGiven() {
        // There is no book here, so the org's accounting-system base record is the source. A
        // standardcurrency parameter still beats its currency, while the rate table comes from the
        // record.
        Host.add("bd_accountingsys_base", "baseacctorg", org.getPkValue(), "basecurrrency", cny.getPkValue(), "exratetable", rates.getPkValue());
        FormView view = open("org", Collections.singletonList(org.getPkValue()), "standardcurrency", usd.getPkValue());
        assertEquals(usd.getPkValue(), pk(view, "standardcurrency"));
        assertEquals(rates.getPkValue(), pk(view, "exratetable"));

        // syndata replaces the given currency with the record's currency.
        view.click("syndata");
        assertEquals(cny.getPkValue(), pk(view, "standardcurrency"));

        // An org with neither a book nor a base record gets one tip and no values, and a form with
        // no org at all gets the same tip.
        FormView none = open("org", Collections.singletonList(Host.add("bos_org", "name", "无本位币").getPkValue()));
        none.click("syndata");
        assertEquals(Collections.singletonList("tip:会计账簿、核算组织本位币未设置业务主币种和汇率表，无法自动同步，请手工填写。"), none.shown());
        FormView noOrg = open();
        noOrg.click("syndata");
        assertEquals(none.shown(), noOrg.shown());
    }

    @Test
    void theStartPeriodFollowsThePeriodType() {
        DynamicObject march = Host.add("bd_period", "name", "3月", "periodtype", monthly.getPkValue());
        Host.add("bd_period", "name", "调整期", "periodtype", monthly.getPkValue(), "isadjustperiod", true);
        DynamicObject untyped = Host.add("bd_period", "name", "无类型");
        FormView view = open();
        // With no period type, the start-period lookup lists only untyped periods. With the
        // monthly type it lists that type's periods but leaves out the one flagged isadjustperiod.
        assertEquals(Collections.singletonList(untyped.getPkValue()), pks(view.f7("startperiod", 0)));
        view.edit("periodtype", monthly.getPkValue());
        assertEquals(Collections.singletonList(march.getPkValue()), pks(view.f7("startperiod", 0)));
        view.edit("startperiod", march.getPkValue());
        // Changing the period type clears a start period that was already chosen.
        view.edit("periodtype", Host.add("bd_periodtype", "name", "自然季").getPkValue());
        assertNull(view.getModel().getValue("startperiod"));
    }

    @Test
    void savingNeedsEachSettingAndHandsTheOrgBackFromTheInitFlow() {
        FormView view = open("org", Collections.singletonList(org.getPkValue()));
        // Each failed save shows one error for the first empty setting, in the order currency,
        // rate table, period type, start period. Filling one field per round moves the error to
        // the next, which gives the four messages below.
        assertFalse(view.operate("saveinitset").isSuccess());
        view.edit("standardcurrency", cny.getPkValue());
        view.operate("saveinitset");
        view.edit("exratetable", rates.getPkValue());
        view.operate("saveinitset");
        view.edit("periodtype", monthly.getPkValue());
        view.operate("saveinitset");
        assertEquals(java.util.Arrays.asList("error:主业务币种不能为空。", "error:汇率表不能为空。", "error:期间类型不能为空。",
                "error:启用期间不能为空。"), view.shown());

        // A start period of the chosen type completes the settings, so save succeeds.
        view.edit("startperiod", Host.add("bd_period", "periodtype", monthly.getPkValue()).getPkValue());
        assertTrue(view.operate("saveinitset").isSuccess());
        // Index 4 is the fifth message, after the four errors. Without isopeninitform the form
        // stays open.
        assertEquals("success:初始化设置成功。", view.shown().get(4));
        assertFalse(view.isClosed());

        // With isopeninitform on, save returns a map with that flag and the single org row, and
        // closes the form.
        view.edit("isopeninitform", true);
        view.operate("saveinitset");
        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        assertEquals(Boolean.TRUE, returned.get("isopeninitform"));
        assertEquals(1, ((DynamicObjectCollection) returned.get("org")).size());
        assertTrue(view.isClosed());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
