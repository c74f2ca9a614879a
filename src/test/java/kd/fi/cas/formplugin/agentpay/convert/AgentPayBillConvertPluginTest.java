/*
 * Tests the push conversion "cas_agentpay_push" from an agent pay bill to a new bill. setUp builds
 * one org, three currencies of precision 2, a country, a bank in that country, a bank account
 * opened by the org, and a supplier with a default address. It also adds a cashier init that gives
 * the org a standard currency cny and an exchange rate table: usd to cny 7, hkd to cny 0.9, usd to
 * hkd 7.8. Each push makes a usd source bill with pay currency hkd, rate 1 and two rows of 100 and
 * 50, and returns the first converted bill's data.
 */
package kd.fi.cas.formplugin.agentpay.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import stubs.host.Host;

class AgentPayBillConvertPluginTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject hkd;
    private DynamicObject hk;
    private DynamicObject account;
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币", "amtprecision", 2);
        usd = Host.add("bd_currency", "name", "美元", "amtprecision", 2);
        hkd = Host.add("bd_currency", "name", "港币", "amtprecision", 2);
        hk = Host.add("bd_country", "name", "中国香港");
        DynamicObject bank = Host.add("bd_finorginfo", "name", "汇丰", "country", hk.getPkValue());
        // The payer account is opened by org and its bank lies in hk; the converted bill takes its
        // open org, payer bank and pay country from here.
        account = Host.add("bd_accountbanks", "bank", bank.getPkValue(), "openorg", org.getPkValue(), "isopenbank", true);
        // The default address's detail address and email are what fill recaddress and recemail on
        // every row.
        DynamicObject address = Host.add("bd_address", "default", true, "detailaddress", "深圳", "addemail", "a@b.cn");
        supplier = Host.add("bd_supplier", "name", "供应商甲", "entry_address", new Object[][]{{"supplieraddress", address.getPkValue()}});
        Object table = Host.add("bd_exratetable", "name", "基准").getPkValue();
        // This init links org to cny and the rate table; a bill pushed without an org finds none,
        // so its base currency stays null.
        Host.add("cas_cashmgtinit", "org", org.getPkValue(), "standardcurrency", cny.getPkValue(), "exratetable", table);
        rate(table, usd, cny, "7");
        rate(table, hkd, cny, "0.9");
        rate(table, usd, hkd, "7.8");
    }

    /**
     * Adds one rate from one currency to another in the given table, with the value given as a
     * string so decimals such as 0.9 stay exact.
     */
    private static void rate(Object table, DynamicObject from, DynamicObject to, String value) {
        Host.add("bd_exrate", "exratetable", table, "orgcur", from.getPkValue(), "cur", to.getPkValue(), "excval", value,
                "effectdate", new Date(0));
    }

    private DynamicObject push(Object orgId, boolean diff) {
        return push(orgId, diff, "bd_supplier", supplier);
    }

    private DynamicObject push(Object orgId, boolean diff, String payeeType, DynamicObject payee) {
        // A new bebank is made on each push, and only the first row uses it, so the second row
        // shows what happens without a bank.
        Object bebank = Host.add("bd_bebank", "name", "汇丰香港", "union_number", "HK001", "country", hk.getPkValue(),
                "provincetxt", "香港", "swift_code", "HSBCHKHH").getPkValue();
        Object source = Host.add("cas_agentpaybill", "org", orgId, "payeetype", payeeType, "payeetypelist", payeeType, "currency", usd.getPkValue(),
                "dpcurrency", hkd.getPkValue(), "isdiffcur", diff, "exchangerate", 1, "payeracctbank", account.getPkValue(), "isencryption", true,
                "entry", new Object[][]{{"payee", payee.getPkValue(), "payeebank", bebank, "recprovince", "九龙", "e_amount", 100},
                        {"payee", payee.getPkValue(), "e_amount", 50}}).getPkValue();
        // The conversion may return several views; only the first bill is checked.
        return Host.convert("cas_agentpay_push", source).get(0).getModel().getDataEntity();
    }

    private static List<Object> column(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("entry").stream().map(row -> {
            Object value = row.get(field);
            // BigDecimals turn into plain strings so the row lists compare scale too, as in
            // "700.00".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value;
        }).collect(Collectors.toList());
    }

    @Test
    void thePayeesBankAndAddressAndThePayerAccountFillEmptyFields() {
        DynamicObject bill = push(null, false);
        assertEquals("bd_supplier", bill.get("payeetypelist"));
        // Row one takes its bank's union number; row two has no bank and gets an empty string.
        assertEquals(Arrays.asList("HK001", ""), column(bill, "payeebanknumber"));
        // Row one keeps its own province; row two stays empty.
        assertEquals(Arrays.asList("九龙", ""), column(bill, "recprovince"));
        assertEquals(hk.getPkValue(), bill.getDynamicObjectCollection("entry").get(0).getDynamicObject("reccountry").getPkValue());
        // Each row's import payee type is copied from the bill's payee type.
        assertEquals(Arrays.asList("bd_supplier", "bd_supplier"), column(bill, "importpayeetype"));
        assertEquals(Arrays.asList("a@b.cn", "a@b.cn"), column(bill, "recemail"));
        assertEquals(org.getPkValue(), bill.getDynamicObject("openorg").getPkValue());
        assertEquals("汇丰", bill.getDynamicObject("payerbank").getString("name"));
        // Pushed with a null org, the bill matches no cashier init and gets no base currency.
        assertNull(bill.get("basecurrency"));
    }

    @Test
    void aCustomerPayeeTakesItsDefaultAddress() {
        DynamicObject address = Host.add("bd_address", "default", true, "detailaddress", "广州", "addemail", "c@d.cn");
        DynamicObject customer = Host.add("bd_customer", "name", "客户乙", "entry_address", new Object[][]{{"customeraddress", address.getPkValue()}});
        DynamicObject bill = push(null, false, "bd_customer", customer);
        assertEquals(customer.getPkValue(), bill.getDynamicObjectCollection("entry").get(0).getDynamicObject("payee").getPkValue());
        assertEquals(Arrays.asList("c@d.cn", "c@d.cn"), column(bill, "recemail"));
        assertEquals(Arrays.asList("广州", "广州"), column(bill, "recaddress"));
    }

    @Test
    void anOrgsBillTakesItsRatesChannelAndLocalAmounts() {
        DynamicObject bill = push(org.getPkValue(), false);
        assertEquals(cny.getPkValue(), bill.getDynamicObject("basecurrency").getPkValue());
        assertEquals(hk.getPkValue(), bill.getDynamicObject("paycountry").getPkValue());
        // The source rate of 1 is replaced by the table's usd to cny rate of 7.
        assertEquals(0, new BigDecimal(7).compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals(PaymentChannelEnum.ONLINEBANK.getValue(), bill.get("paymentchannel"));
        // Local amounts per row: 100 × 7 = 700.00 and 50 × 7 = 350.00.
        assertEquals(Arrays.asList("700.00", "350.00"), column(bill, "e_localamt"));
        // payamount is the row sum 150 with no scale; localamt is 700 + 350 = 1050.00. With the
        // same currency, dpamt is 150.00 and dplocalamt is 1050.00, so the loss is 0.00.
        assertEquals(Arrays.asList("150", "1050.00", "150.00", "1050.00", "0.00"), Arrays.asList(bill.getBigDecimal("payamount").toPlainString(),
                bill.getBigDecimal("localamt").toPlainString(), bill.getBigDecimal("dpamt").toPlainString(),
                bill.getBigDecimal("dplocalamt").toPlainString(), bill.getBigDecimal("lossamt").toPlainString()));
        // When isdiffcur is false, the pay currency is set to the bill currency usd in place of
        // the source's hkd.
        assertEquals(usd.getPkValue(), bill.getDynamicObject("dpcurrency").getPkValue());
        // With isencryption on, the row amount is also stored encoded and decodes back to 100.
        assertEquals(0, new BigDecimal(100).compareTo(AgentPayBillHelper.decodeAmount(bill.getDynamicObjectCollection("entry").get(0).getString("e_encryptamount"))));
    }

    @Test
    void aDifferentPayCurrencySharesItsAmountsOverTheRows() {
        DynamicObject bill = push(org.getPkValue(), true);
        // With a different pay currency, the agreed rate is usd to hkd 7.8 and the pay-currency
        // local rate is hkd to cny 0.9.
        assertEquals(0, new BigDecimal("7.8").compareTo(bill.getBigDecimal("agreedrate")));
        assertEquals(0, new BigDecimal("0.9").compareTo(bill.getBigDecimal("dpexchangerate")));
        // dpamt = 150 × 7.8 = 1170.00; dplocalamt = 1170 × 0.9 = 1053.00; the loss is 1050.00 -
        // 1053.00 = -3.00.
        assertEquals(Arrays.asList("1170.00", "1053.00", "-3.00"), Arrays.asList(bill.getBigDecimal("dpamt").toPlainString(),
                bill.getBigDecimal("dplocalamt").toPlainString(), bill.getBigDecimal("lossamt").toPlainString()));
        // Rows share the pay amount: 100 × 7.8 = 780.00 and 50 × 7.8 = 390.00; in local currency,
        // 780 × 0.9 = 702.00 and 390 × 0.9 = 351.00.
        assertEquals(Arrays.asList("780.00", "390.00"), column(bill, "e_dpamt"));
        assertEquals(Arrays.asList("702.00", "351.00"), column(bill, "e_dplocalamt"));
    }
}
