/*
 * Checks the conversion of a pay bill into a receipt bill through the rules cas_pay_rec and
 * cas_pay_rec_autorenote. It covers how the receipt gets its org, receiving account, payee bank
 * and row settle org from the payee, and how rates and local amounts are set. `setUp` links one
 * account to a receiving org and an opening org, and one supplier to the receiving org as its
 * internal company. It also stores a receiving type that is not part-receivable by default.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormView;
import stubs.host.Host;

class Pay2RecConvertPluginTest {
    private DynamicObject recOrg;
    private DynamicObject openOrg;
    private DynamicObject bank;
    private DynamicObject account;
    private DynamicObject supplier;
    private DynamicObject usd;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        recOrg = Host.add("bos_org", "name", "收款公司");
        openOrg = Host.add("bos_org", "name", "开户公司");
        bank = Host.add("bd_finorginfo", "name", "中国银行");
        // Account number 6217 lets a supplier payee be matched to this account by payeebanknum;
        // its org and openorg are deliberately different.
        account = Host.add("bd_accountbanks", "bankaccountnumber", "6217", "org", recOrg.getPkValue(), "openorg", openOrg.getPkValue(),
                "bank", bank.getPkValue());
        // The internal_company link is what makes a supplier payee resolve to recOrg.
        supplier = Host.add("bd_supplier", "name", "关联供应商", "internal_company", recOrg.getPkValue());
        usd = Host.add("bd_currency", "name", "美元", "amtprecision", 2);
        Host.add("cas_receivingtype", "id", 901L, "ispartreceivable", false);
    }

    /**
     * Stores a pay bill from the field pairs, converts it with the given rule and returns the
     * first resulting receipt's data.
     */
    private DynamicObject push(String rule, Object... payBill) {
        Object pk = Host.add("cas_paybill", payBill).getPkValue();
        return Host.convert(rule, pk).get(0).getModel().getDataEntity();
    }

    @Test
    void theReceiptBelongsToThePayeesOrgAndAccount() {
        // A supplier payee gives the org of its internal company, and the bank number finds the
        // account and its bank.
        DynamicObject bySupplier = push("cas_pay_rec", "payeetype", "bd_supplier", "payee", supplier.getPkValue(), "payeebanknum", "6217");
        assertEquals(recOrg.getPkValue(), bySupplier.getDynamicObject("org").getPkValue());
        assertEquals(account.getPkValue(), bySupplier.getDynamicObject("accountbank").getPkValue());
        assertEquals(bank.getPkValue(), bySupplier.getDynamicObject("payeebank").getPkValue());
        // Without the part-receivable setting, the row settle org is the account's opening org.
        assertEquals(openOrg.getPkValue(), bySupplier.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_settleorg").getPkValue());

        DynamicObject byOrg = push("cas_pay_rec", "payeetype", "bos_org", "payee", recOrg.getPkValue(), "payeeacctbank", account.getPkValue());
        assertEquals(account.getPkValue(), byOrg.getDynamicObject("accountbank").getPkValue());
        // The autorenote rule leaves accountbank empty even when the pay bill names a payee
        // account.
        assertNull(push("cas_pay_rec_autorenote", "payeetype", "bos_org", "payee", recOrg.getPkValue(), "payeeacctbank", account.getPkValue())
                .get("accountbank"));
    }

    @Test
    void aPayeeWithoutAnInternalCompanyLeavesItsReceiptWithoutAnOrgAndTheNextBillGetsItsOwn() {
        Object outside = Host.add("bd_supplier", "name", "外部供应商").getPkValue();
        Object first = Host.add("cas_paybill", "payeetype", "bd_supplier", "payee", outside, "payeebanknum", "6217").getPkValue();
        Object second = Host.add("cas_paybill", "payeetype", "bd_supplier", "payee", supplier.getPkValue()).getPkValue();
        // Both bills go through one conversion. The first payee has no internal company, so its
        // receipt has no org, and this does not carry over to the second receipt.
        List<FormView> receipts = Host.convert("cas_pay_rec", first, second);
        assertNull(receipts.get(0).getModel().getValue("org"));
        assertEquals(recOrg.getPkValue(), receipts.get(1).getModel().getDataEntity().getDynamicObject("org").getPkValue());
    }

    @Test
    void aPartReceivableRowSettlesInTheAccountingOrgElseTheAccountsOpenOrg() {
        // Type 901 is re-added as part-receivable before converting; the settle org is then
        // checked for a non-accounting and an accounting payee org.
        Host.add("cas_receivingtype", "id", 901L, "ispartreceivable", true);
        DynamicObject viaAccount = push("cas_pay_rec", "payeetype", "bos_org", "payee", recOrg.getPkValue(), "payeeacctbank", account.getPkValue());
        assertEquals(openOrg.getPkValue(), viaAccount.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_settleorg").getPkValue());
        // A payee org marked fisaccounting becomes the row's settle org itself instead of the
        // account's opening org.
        Object accounting = Host.add("bos_org", "name", "核算公司", "fisaccounting", true).getPkValue();
        DynamicObject own = push("cas_pay_rec", "payeetype", "bos_org", "payee", accounting, "payeeacctbank", account.getPkValue());
        assertEquals(accounting, own.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_settleorg").getPkValue());
    }

    @Test
    void ratesComeFromTheOrgsTableUnlessMappedAndRowsGetLocalAmounts() {
        DynamicObject cny = Host.add("bd_currency", "name", "人民币", "amtprecision", 2);
        Object table = Host.add("bd_exratetable", "name", "基准").getPkValue();
        Host.add("cas_cashmgtinit", "org", recOrg.getPkValue(), "standardcurrency", cny.getPkValue(), "exratetable", table);
        // USD to CNY at 7 with quotetype true; the receipt shows this as quotation "1".
        Host.add("bd_exrate", "exratetable", table, "orgcur", usd.getPkValue(), "cur", cny.getPkValue(), "excval", 7, "quotetype", true,
                "effectdate", new Date(0));
        DynamicObject rec = push("cas_pay_rec", "payeetype", "bos_org", "payee", recOrg.getPkValue(), "currency", usd.getPkValue(), "actpayamt", 100);
        assertEquals(cny.getPkValue(), rec.getDynamicObject("basecurrency").getPkValue());
        assertEquals(table, rec.getDynamicObject("exratetable").getPkValue());
        assertEquals("1", rec.get("quotation"));
        DynamicObject row = rec.getDynamicObjectCollection("entry").get(0);
        // e_actamt comes out as 93.50 from an actpayamt of 100, and the local amounts below are
        // derived from it.
        assertEquals("93.50", row.getBigDecimal("e_actamt").toPlainString());
        // Quotation "1" divides: 93.50 / 7 = 13.357, rounded to CNY's two decimals as 13.36; the
        // header localamt equals this single row.
        assertEquals("13.36", row.getBigDecimal("e_localamt").toPlainString());
        assertEquals("13.36", rec.getBigDecimal("localamt").toPlainString());

        DynamicObject mapped = push("cas_pay_rec", "payeetype", "bos_org", "payee", recOrg.getPkValue(), "currency", usd.getPkValue(),
                "actpayamt", 100, "exchangerate", "6.5");
        assertEquals("0", mapped.get("quotation"));
        // A rate on the pay bill is used as given with quotation "0", which multiplies: 93.50 ×
        // 6.5 = 607.75.
        assertEquals("607.75", mapped.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localamt").toPlainString());
    }
}
