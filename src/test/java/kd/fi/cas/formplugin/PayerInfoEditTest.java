/*
 * Tests the payer-info dialog opened from a payment bill. setUp builds a company with a
 * bank-flagged fund-centre org beneath it, one enabled bank and one open cash account of that org.
 * It also adds two bank accounts of the org: basic, with iselecpayment 0 and isdefaultpay true,
 * and wallet, with iselecpayment 1 and not default. payBill opens a new payment bill and sets its
 * fields; payerDialog opens the dialog as the bill's child with virtual set to false plus any
 * extra custom parameters. The tests check which controls the settlement type and source show or
 * lock, what each picker offers, what choosing an org brings along and what OK returns.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class PayerInfoEditTest {
    private Object cash;
    private Object dcep;
    private Object payBillType;
    private DynamicObject company;
    private DynamicObject org;
    private DynamicObject icbc;
    private DynamicObject basic;
    private DynamicObject wallet;
    private DynamicObject cashAccount;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        cash = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.MONEY.getValue()).getPkValue();
        dcep = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.DCEP.getValue()).getPkValue();
        payBillType = Host.add("bos_billtype", "billformid", "cas_paybill").getPkValue();
        company = Host.add("bos_org", "name", "总公司", "fisaccounting", true);
        org = Host.add("bos_org", "name", "资金中心", "fisbank", true, "parent", company.getPkValue());
        icbc = Host.add("bd_finorginfo", "name", "工商银行", "enable", "1", "union_number", "102100099996");
        basic = account("基本户", "0", true);
        wallet = account("钱包", "1", false);
        // Closestatus 0, enable 1 and status C describe the open cash account; the picker test
        // adds a copy with closestatus 1 and expects it left out.
        cashAccount = Host.add("cas_accountcash", "number", "001", "org", org.getPkValue(), "closestatus", "0", "enable", "1", "status", "C");
    }

    /**
     * Adds a normal-status account of org at icbc, opened by company. The extra
     * t_bd_accountbanks_u row records org as a using org of the account.
     */
    private DynamicObject account(String name, String elec, boolean defaultPay) {
        DynamicObject account = Host.add("bd_accountbanks", "name", name, "org", org.getPkValue(), "bank", icbc.getPkValue(),
                "acctstatus", "normal", "iselecpayment", elec, "isdefaultpay", defaultPay, "openorg", company.getPkValue());
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", account.getPkValue(), org.getPkValue());
        return account;
    }

    /**
     * Bill type is set first and settlement type second, before the extra fields. The arguments
     * alternate field name and value, so an odd count would index past the end.
     */
    private FormView payBill(Object settleType, Object... namesAndValues) {
        FormView bill = Host.open("cas_paybill");
        bill.edit("billtype", payBillType);
        bill.edit("settletype", settleType);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            bill.edit((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return bill;
    }

    /**
     * Extra parameters follow the same name, value pairing as payBill and are set after virtual.
     */
    private static FormView payerDialog(FormView parent, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_payerinfo");
        parameter.setAppId("cas");
        parameter.setCustomParam("virtual", false);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, parent);
    }

    /**
     * Returns null for an empty basedata field, so tests can use assertNull.
     */
    private static Object pk(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theDialogTakesTheBillsPayerAndLocksASourcedOrg() {
        // The org is set on the bill and ap_payapply is its source type.
        FormView bill = payBill(cash, "org", org.getPkValue(), "sourcebilltype", "ap_payapply");
        FormView dialog = payerDialog(bill);
        assertEquals(org.getPkValue(), pk(dialog, "org"));
        // The sourced org is copied into the dialog and locked. Cash settlement shows the cash
        // account field instead of the bank one and fills in the org's cash account.
        assertFalse(dialog.isEnabled("org"));
        assertTrue(dialog.isVisible("payeracctcash"));
        assertFalse(dialog.isVisible("payeracctbank"));
        assertEquals(cashAccount.getPkValue(), pk(dialog, "payeracctcash"));
        assertFalse(dialog.isEnabled("payerbank"));
        // The institution code is hidden for cash settlement and shown in the digital-currency
        // wallet-up case below.
        assertFalse(dialog.isVisible("institutioncode"));

        // Source details are passed as parameters instead of bill fields. With sourceBillId 0 the
        // org stays editable, while 5 locks it, so a zero id does not count as a source.
        FormView fromParams = payerDialog(payBill(dcep, "businesstype", PayBusinessTypeEnum.WALLETUP.getValue()),
                "sourceBillType", "ap_payapply", "sourceBillNumber", "AP001", "sourceBillId", 0L);
        assertTrue(fromParams.isEnabled("org"));
        assertTrue(fromParams.isVisible("institutioncode"));
        assertFalse(payerDialog(payBill(dcep), "sourceBillType", "ap_payapply", "sourceBillNumber", "AP001", "sourceBillId", 5L)
                .isEnabled("org"));
    }

    @Test
    void theAccountPickerOffersTheOrgsUsableAccountsOfTheRightKind() {
        // With settlement type BANK the picker offers the basic account and not the wallet.
        FormView dialog = payerDialog(payBill(Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue(), "org", org.getPkValue()));
        assertEquals(Collections.singletonList(basic.getPkValue()), pks(dialog.f7("payeracctbank", 0)));

        // Digital currency with wallet transfer offers the wallet account instead.
        FormView walletDialog = payerDialog(payBill(dcep, "org", org.getPkValue(), "businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue()));
        assertEquals(Collections.singletonList(wallet.getPkValue()), pks(walletDialog.f7("payeracctbank", 0)));

        DynamicObject usd = Host.add("bd_currency", "name", "美元");
        DynamicObject usdAccount = account("美元户", "0", false);
        // The USD account lists USD among its currencies and is saved again so that the picker
        // sees the change.
        usdAccount.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{usdAccount});
        // For a USD bill pushed from ap_finapbill, only the account holding that currency is
        // offered.
        FormView pushed = payerDialog(payBill(Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue(), "org",
                org.getPkValue(), "sourcebilltype", "ap_finapbill", "currency", usd.getPkValue()));
        assertEquals(Collections.singletonList(usdAccount.getPkValue()), pks(pushed.f7("payeracctbank", 0)));
    }

    @Test
    void theOtherPickersOfferGrantedOrgsAndUsableRecords() {
        // The logged-in user is granted both orgs, yet the org picker below offers only org.
        Host.grant(1L, "cas", "cas_paybill", "47156aff000000ac", org.getPkValue(), company.getPkValue());
        // A disabled bank and a closed cash account are added so the pickers can be seen to drop
        // them.
        Host.add("bd_finorginfo", "name", "停用银行", "enable", "0");
        Host.add("cas_accountcash", "number", "009", "org", org.getPkValue(), "closestatus", "1", "enable", "1", "status", "C");
        FormView dialog = payerDialog(payBill(cash, "org", org.getPkValue()));
        assertEquals(Collections.singletonList(org.getPkValue()), pks(dialog.f7("org", 0)));
        assertEquals(Collections.singletonList(cashAccount.getPkValue()), pks(dialog.f7("payeracctcash", 0)));
        assertEquals(Collections.singletonList(icbc.getPkValue()), pks(dialog.f7("payerbank", 0)));
        // The open-org picker offers company alone.
        assertEquals(Collections.singletonList(company.getPkValue()), pks(dialog.f7("openorg", 0)));

        FormView pushed = payerDialog(payBill(cash, "org", org.getPkValue(), "sourcebilltype", "ap_finapbill"));
        // An open cash account of company is added after the dialog opens, and the picker still
        // offers only org's account.
        Host.add("cas_accountcash", "number", "010", "org", company.getPkValue(), "closestatus", "0", "enable", "1", "status", "C");
        assertEquals(Collections.singletonList(cashAccount.getPkValue()), pks(pushed.f7("payeracctcash", 0)));
    }

    @Test
    void anOrgBringsItsDefaultAccountAndTheAccountItsBank() {
        FormView dialog = payerDialog(payBill(Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue()));
        // Choosing org fills in the default pay account (basic, not the wallet), that account's
        // bank, the bank's union number as institution code, and the account's opening org.
        dialog.edit("org", org.getPkValue());
        assertEquals(basic.getPkValue(), pk(dialog, "payeracctbank"));
        assertEquals(icbc.getPkValue(), pk(dialog, "payerbank"));
        assertEquals("102100099996", dialog.getModel().getValue("institutioncode"));
        assertEquals(company.getPkValue(), pk(dialog, "openorg"));

        FormView cashDialog = payerDialog(payBill(cash));
        cashDialog.edit("org", org.getPkValue());
        // Under cash settlement the same choice fills in the org's cash account instead.
        assertEquals(cashAccount.getPkValue(), pk(cashDialog, "payeracctcash"));

        FormView dcepDialog = payerDialog(payBill(dcep, "org", org.getPkValue(), "payeracctbank", wallet.getPkValue()));
        // Company has no accounts here, so switching to it clears both the wallet account and its
        // bank.
        dcepDialog.edit("org", company.getPkValue());
        assertNull(pk(dcepDialog, "payeracctbank"));
        assertNull(pk(dcepDialog, "payerbank"));
    }

    @Test
    void okReturnsThePayerOnlyWithAnOrg() {
        FormView dialog = payerDialog(payBill(cash));
        // OK without an org shows an error message.
        dialog.click("btnok");
        assertEquals(Collections.singletonList("error:付款人不能为空。"), dialog.shown());
        dialog.edit("org", org.getPkValue());
        dialog.click("btnok");
        // The return data is a map from field key to the chosen record.
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(Arrays.asList(org.getPkValue(), cashAccount.getPkValue()),
                Arrays.asList(((DynamicObject) returned.get("org")).getPkValue(), ((DynamicObject) returned.get("payeracctcash")).getPkValue()));
        // A successful OK closes the dialog.
        assertTrue(dialog.isClosed());
    }
}
