/*
 * Covers the cross-border parts of the pay bill form. The payer bank fills the pay country and
 * clears the transaction type. The cross-border flag brings in the bank category's default type,
 * and a fee account fixes the fee currency. An intermediary bank copies its details, the type
 * pickers require a bank and currencies, and import resolves a transaction type number by bank
 * category. setUp builds one bank whose category has a disabled and an enabled default
 * cross-border type.
 */
package kd.fi.cas.formplugin.pay;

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
import stubs.host.Store;

class PayBillCrossPluginTest {
    private DynamicObject hk;
    private DynamicObject swiftCate;
    private DynamicObject citi;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject defaultType;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        hk = Host.add("bd_country", "name", "中国香港");
        swiftCate = Host.add("bd_bankcategory", "name", "花旗类");
        citi = Host.add("bd_finorginfo", "number", "B01", "name", "花旗银行", "country", hk.getPkValue(), "bank_cate", swiftCate.getPkValue());
        cny = Host.add("bd_currency", "number", "CNY", "name", "人民币", "enable", "1");
        usd = Host.add("bd_currency", "number", "USD", "name", "美元", "enable", "1");
        // This disabled default type is added before the enabled one and must never become the
        // default.
        Host.add("bei_crosstrantype", "name", "停用", "bankcate", swiftCate.getPkValue(), "enable", "0", "isdefault", "1");
        defaultType = Host.add("bei_crosstrantype", "name", "默认", "bankcate", swiftCate.getPkValue(), "enable", "1", "isdefault", "1");
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Returns the key of a reference field's value, or null when the field is empty, so cleared
     * fields can be checked with assertNull.
     */
    private static Object pk(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void thePayerBankBringsItsCountryAndDefaultCrossBorderType() {
        FormView view = Host.open("cas_paybill");
        // An old transaction type is set first so the test can see the payer bank change clear it.
        view.edit("transtype", Host.add("bei_transtype", "name", "旧").getPkValue());
        view.edit("payerbank", citi.getPkValue());
        assertEquals(hk.getPkValue(), pk(view, "paycountry"));
        // The payer bank clears transtype. crosstrantype stays empty until iscrosspay is set.
        assertNull(pk(view, "transtype"));
        assertNull(pk(view, "crosstrantype"));
        view.edit("iscrosspay", true);
        assertEquals(defaultType.getPkValue(), pk(view, "crosstrantype"));
        // Clearing the payer bank also clears the cross-border type it brought in.
        view.edit("payerbank", null);
        assertNull(pk(view, "crosstrantype"));

        // iscrosspay is disabled by hand, and setting a receiving country enables it again.
        view.setEnable(false, "iscrosspay");
        view.edit("reccountry", hk.getPkValue());
        assertTrue(view.isEnabled("iscrosspay"));
        view.edit("transtype", Host.add("bei_transtype", "name", "新").getPkValue());
        // Changing dpcurrency clears the transaction type.
        view.edit("dpcurrency", usd.getPkValue());
        assertNull(pk(view, "transtype"));
    }

    @Test
    void theFeeAccountSetsTheFeeCurrencyAndItsPickersFollowTheOrg() {
        DynamicObject org = Host.add("bos_org", "name", "总公司");
        DynamicObject single = Host.add("bd_accountbanks", "name", "美元户", "org", org.getPkValue(), "acctstatus", "normal",
                "defaultcurrency", usd.getPkValue(), "currency", new Object[]{usd.getPkValue()});
        Host.add("bd_accountbanks", "name", "冻结户", "org", org.getPkValue(), "acctstatus", "freeze");
        Host.add("bd_currency", "name", "停用币", "enable", "0");
        FormView view = Host.open("cas_paybill");
        // With no org chosen, the fee account picker is empty and shows one tip.
        assertTrue(view.f7("feeactbank", 0).isEmpty());
        assertEquals(Collections.singletonList("tip:请先选择付款人"), view.shown());
        view.edit("org", org.getPkValue());
        // Only the org's normal account is offered; the frozen one is left out.
        assertEquals(Collections.singletonList(single.getPkValue()), pks(view.f7("feeactbank", 0)));
        // The disabled currency is left out, and the other two come in the order they were added.
        assertEquals(Arrays.asList(cny.getPkValue(), usd.getPkValue()), pks(view.f7("feecurrency", 0)));

        view.edit("iscrosspay", true);
        // CNY is chosen first so the test can see the account replace it with the account's
        // default USD. The field is then disabled and its picker offers only the account's
        // currencies.
        view.edit("feecurrency", cny.getPkValue());
        view.edit("feeactbank", single.getPkValue());
        assertEquals(usd.getPkValue(), pk(view, "feecurrency"));
        assertFalse(view.isEnabled("feecurrency"));
        assertEquals(Collections.singletonList(usd.getPkValue()), pks(view.f7("feecurrency", 0)));
    }

    @Test
    void theIntermediaryBankFillsItsVisibleDetails() {
        DynamicObject bank = Host.add("bd_bebank", "name", "汇丰", "swift_code", "HSBCHKHH", "address_eng", "1 Queen's Road",
                "country", hk.getPkValue());
        FormView view = Host.open("cas_paybill");
        // The page cache maps field keys to visibility as JSON. Here proxybebankad is marked
        // hidden.
        view.getPageCache().put("proxyBeBankFieldVisible", "{\"proxybebankad\":false}");
        view.edit("proxybebankad", "旧地址");
        view.edit("proxybebank", bank.getPkValue());
        // The name, SWIFT code and country are copied from the bank, but the hidden address field
        // keeps the value typed before.
        assertEquals(Arrays.asList("汇丰", "HSBCHKHH", "旧地址", hk.getPkValue()), Arrays.asList(view.getModel().getValue("proxybebankname"),
                view.getModel().getValue("proxybebanksc"), view.getModel().getValue("proxybebankad"), pk(view, "proxybebankcountry")));
        // Clearing the bank empties all four fields, including the hidden address.
        view.edit("proxybebank", null);
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(view.getModel().getValue("proxybebankname"),
                view.getModel().getValue("proxybebanksc"), view.getModel().getValue("proxybebankad"), pk(view, "proxybebankcountry")));
    }

    @Test
    void typePickersNeedTheBankAndCurrenciesAndOfferMatchingTypes() {
        DynamicObject otherCate = Host.add("bd_bankcategory", "name", "其他类");
        // A cross-border type in another category, which the picker must not offer once citi is
        // the payer bank.
        Host.add("bei_crosstrantype", "name", "其他类别", "bankcate", otherCate.getPkValue());
        DynamicObject any = Host.add("bei_transtype", "name", "通用", "enable", "1");
        DynamicObject usdOnly = Host.add("bei_transtype", "name", "美元", "enable", "1", "currency", new Object[]{usd.getPkValue()});
        Host.add("bei_transtype", "name", "其他行", "enable", "1", "bankcategory", new Object[]{otherCate.getPkValue()});
        Host.add("bei_transtype", "name", "欧元", "enable", "1", "currency", new Object[]{Host.add("bd_currency", "name", "欧元").getPkValue()});
        FormView view = Host.open("cas_paybill");
        // Each picker call here adds exactly one tip, in order. The first two come from having no
        // bank. The third comes with the bank set but neither currency set, and the fourth after
        // currency is set but dpcurrency is not.
        view.f7("crosstrantype", 0);
        view.f7("transtype", 0);
        view.edit("payerbank", citi.getPkValue());
        view.f7("transtype", 0);
        view.edit("currency", cny.getPkValue());
        view.f7("transtype", 0);
        assertEquals(Arrays.asList("tip:请选择付款银行。", "tip:请选择付款银行。", "tip:请选择收款币种。", "tip:请选择付款币种。"), view.shown());
        // Both types of citi's category are offered, the disabled one included, so the count is 2.
        assertEquals(2, view.f7("crosstrantype", 0).size());
        view.edit("dpcurrency", usd.getPkValue());
        // The type with no restrictions and the USD-only type match. The type tied to another bank
        // category and the one for another currency are left out.
        assertEquals(Arrays.asList(any.getPkValue(), usdOnly.getPkValue()), pks(view.f7("transtype", 0)));
    }

    @Test
    void anImportedTransactionTypeNumberKeepsTheOneThatFitsTheBank() {
        DynamicObject otherCate = Host.add("bd_bankcategory", "name", "其他类");
        // Two types share the number T01; only the second belongs to citi's category, and it
        // allows only USD.
        Host.add("bei_transtype", "number", "T01", "name", "其他行", "bankcategory", new Object[]{otherCate.getPkValue()});
        DynamicObject fits = Host.add("bei_transtype", "number", "T01", "name", "花旗", "bankcategory", new Object[]{swiftCate.getPkValue()},
                "currency", new Object[]{usd.getPkValue()});
        List<String> messages = Host.importRows("cas_paybill",
                new Object[]{"billno", "FK1", "transtype", "T01", "payerbank", "B01", "currency", "USD"},
                new Object[]{"billno", "FK2", "transtype", "T01", "payerbank", "B01", "currency", "CNY"});
        // Import gives one message per row, with null meaning the row succeeded. The CNY row finds
        // no T01 that fits both the category and the currency.
        assertEquals(Arrays.asList(null, "系统中不存在符合银行类别、币种且可用的交易种类。"), messages);
        List<DynamicObject> saved = Store.load("cas_paybill", null);
        // Only the row that succeeded is stored, and it holds the type that fits.
        assertEquals(1, saved.size());
        assertEquals(fits.getPkValue(), saved.get(0).getDynamicObject("transtype").getPkValue());
    }
}
