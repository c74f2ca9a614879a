/*
 * Tests the cross-border parts of the agent-pay bill form. setUp stores a bill for one org with
 * two entry rows of the same old transfer type and loads it into view. pk reads the key of a
 * basedata field, rowTypes lists each row's transtype, and pks maps picker records to keys. The
 * tests cover what the payer bank, countries, fee account and currencies change on the bill, and
 * the tips and records each picker gives.
 */
package kd.fi.cas.formplugin.agentpay;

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

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class AgentPayCrossPluginTest {
    private DynamicObject org;
    private DynamicObject cate;
    private DynamicObject cn;
    private DynamicObject hk;
    private DynamicObject cny;
    private DynamicObject usd;
    private FormView view;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cate = Host.add("bd_bankcategory", "name", "中行类");
        cn = Host.add("bd_country", "number", "CN", "name", "中国");
        hk = Host.add("bd_country", "number", "HK", "name", "中国香港");
        cny = Host.add("bd_currency", "name", "人民币", "enable", "1");
        usd = Host.add("bd_currency", "name", "美元", "enable", "1");
        // The rows start with a type so the tests can see later edits reset them to null.
        Object oldType = Host.add("bei_transtype", "name", "旧").getPkValue();
        view = Host.load("cas_agentpaybill", Host.add("cas_agentpaybill", "org", org.getPkValue(),
                "entry", new Object[][]{{"transtype", oldType}, {"transtype", oldType}}).getPkValue());
    }

    private Object pk(String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    private List<Object> rowTypes() {
        return view.getModel().getEntryEntity("entry").stream().map(row -> row.get("transtype")).collect(Collectors.toList());
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void thePayerBankResetsTheTypesAndBringsItsCountry() {
        // An enabled default cross-border type for category cate; it is not applied until
        // cross-border pay is turned on.
        Object type = Host.add("bei_crosstrantype", "bankcate", cate.getPkValue(), "enable", "1", "isdefault", "1").getPkValue();
        // A bank in HK with category cate copies HK into paycountry and clears each row's type and
        // the cross-border type.
        view.edit("payerbank", Host.add("bd_finorginfo", "name", "中银香港", "country", hk.getPkValue(), "bank_cate", cate.getPkValue()).getPkValue());
        assertEquals(hk.getPkValue(), pk("paycountry"));
        assertEquals(Arrays.asList(null, null), rowTypes());
        assertNull(pk("crosstrantype"));
        // Turning on cross-border pay then fills in the default type for the bank's category.
        view.edit("iscrosspay", true);
        assertEquals(type, pk("crosstrantype"));
    }

    @Test
    void aForeignCountryOpensCrossBorderPayWhenTheOrgWantsIt() {
        // The flag is disabled first so the reccountry edit can be seen to enable it.
        view.setEnable(false, "iscrosspay");
        // A foreign receiving country only enables the flag; its value stays false while the org
        // has no autoopencrosspay parameter.
        view.edit("reccountry", hk.getPkValue());
        assertTrue(view.isEnabled("iscrosspay"));
        assertFalse((Boolean) view.getModel().getValue("iscrosspay"));
        // With that parameter true for this org, a foreign paying country sets the flag, and CN or
        // an empty country clears it.
        Host.add("bos_appparam", "app", "app-cas", "org", org.getPkValue(), "name", "autoopencrosspay", "value", "true");
        view.edit("paycountry", hk.getPkValue());
        assertTrue((Boolean) view.getModel().getValue("iscrosspay"));
        view.edit("paycountry", cn.getPkValue());
        assertFalse((Boolean) view.getModel().getValue("iscrosspay"));
        view.edit("paycountry", null);
        assertFalse((Boolean) view.getModel().getValue("iscrosspay"));
    }

    @Test
    void theFeeAccountBringsItsCurrencyAndACurrencyClearsTheTypes() {
        // A single-currency account copies its default currency into feecurrency and locks the
        // field.
        Object single = Host.add("bd_accountbanks", "defaultcurrency", usd.getPkValue()).getPkValue();
        view.edit("feeactbank", single);
        assertEquals(usd.getPkValue(), pk("feecurrency"));
        assertFalse(view.isEnabled("feecurrency"));
        // A multi-currency account leaves the fee currency editable.
        view.edit("feeactbank", Host.add("bd_accountbanks", "defaultcurrency", cny.getPkValue(), "ismulcurrency", true).getPkValue());
        assertTrue(view.isEnabled("feecurrency"));
        // Changing dpcurrency clears the row types, as a new payer bank does.
        view.edit("dpcurrency", usd.getPkValue());
        assertEquals(Arrays.asList(null, null), rowTypes());
    }

    @Test
    void thePickersNeedThePayerAndOfferMatchingRecords() {
        // On a new bill with no payer, each picker shows a tip, and the two tips appear in click
        // order.
        FormView empty = Host.open("cas_agentpaybill");
        empty.f7("feeactbank", 0);
        empty.f7("crosstrantype", 0);
        assertEquals(Arrays.asList("tip:请先选择付款人", "tip:请选择银行账户。"), empty.shown());

        // The normal account with a using-org row for the bill's org is offered, while the closed
        // account is not.
        Object used = Host.add("bd_accountbanks", "acctstatus", "normal", "currency", new Object[]{usd.getPkValue()}).getPkValue();
        Host.add("bd_accountbanks", "acctstatus", "closed");
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", used, org.getPkValue());
        assertEquals(Collections.singletonList(used), pks(view.f7("feeactbank", 0)));
        view.edit("feeactbank", used);
        // The fee currency picker offers the chosen account's currencies.
        assertEquals(Collections.singletonList(usd.getPkValue()), pks(view.f7("feecurrency", 0)));

        // A bank with no category makes the transtype picker show a tip.
        view.edit("payerbank", Host.add("bd_finorginfo", "name", "无类别").getPkValue());
        view.f7("transtype", 0);
        assertEquals("tip:付款银行对应的银行类别为空,请选择正确的银行账户", view.shown().get(view.shown().size() - 1));
        view.edit("payerbank", Host.add("bd_finorginfo", "bank_cate", cate.getPkValue()).getPkValue());
        // With a categorised bank the picker still tips for a missing currency, once before and
        // once after currency is set; both tips are checked as the last two shown.
        view.f7("transtype", 0);
        view.edit("currency", cny.getPkValue());
        view.f7("transtype", 0);
        assertEquals(Arrays.asList("tip:请选择收款币种。", "tip:请选择付款币种。"), view.shown().subList(view.shown().size() - 2, view.shown().size()));
        // This type matches on both category and USD; the euro-only type added next must be left
        // out.
        Object fits = Host.add("bei_transtype", "enable", "1", "bankcategory", new Object[]{cate.getPkValue()},
                "currency", new Object[]{usd.getPkValue()}).getPkValue();
        Host.add("bei_transtype", "enable", "1", "currency", new Object[]{Host.add("bd_currency", "name", "欧元").getPkValue()});
        // With dpcurrency set to USD the picker offers only fits.
        view.edit("dpcurrency", usd.getPkValue());
        assertEquals(Collections.singletonList(fits), pks(view.f7("transtype", 0)));
        // A cross-border type with the bank's category is offered even though no enable value is
        // set here.
        Object type = Host.add("bei_crosstrantype", "bankcate", cate.getPkValue()).getPkValue();
        assertEquals(Collections.singletonList(type), pks(view.f7("crosstrantype", 0)));
    }
}
