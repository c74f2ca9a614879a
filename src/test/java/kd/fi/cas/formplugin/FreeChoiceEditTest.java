/*
 * Tests the account-choice dialog for a customer payee: which bank accounts its list offers and
 * what OK returns. setUp adds an org, a currency, a digital-currency settlement type, the pay bill
 * type and a customer with two bank rows. account() saves a bank account and ties it to the org
 * with a direct insert into the use-org table. open() always passes the customer as payee and adds
 * any extra parameters. listed() runs the list's current QFilters against am_accountbank and
 * returns the keys it loads, which shows exactly which accounts the filter admits.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class FreeChoiceEditTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject customer;
    private Object dcep;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币");
        // Only the key is kept, because it is passed later as the settletype parameter.
        dcep = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.DCEP.getValue()).getPkValue();
        Host.add("bos_billtype", "id", BillTypeConstants.PAYBILL_SYN, "billformid", "cas_paybill");
        DynamicObject bank = Host.add("bd_bebank", "name", "招商银行");
        // Bank rows are given as key/value arrays. The first row has a bank and no currency; the
        // second has a currency and no bank.
        customer = Host.add("bd_customer", "name", "客户甲", "entry_bank", new Object[][]{
                {"bank", bank.getPkValue(), "bankaccount", "6225001", "accountname", "客户甲"},
                {"bankaccount", "6225002", "accountname", "客户甲二", "currency", cny.getPkValue()}});
    }

    /**
     * Every account starts with the one currency, and the extra key/value pairs are appended after
     * the fixed fields.
     */
    private DynamicObject account(String name, String status, String elec, Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("name", name, "acctstatus", status, "iselecpayment", elec,
                "currency", new Object[]{cny.getPkValue()}));
        fields.addAll(Arrays.asList(more));
        DynamicObject account = Host.add("bd_accountbanks", fields.toArray());
        // This row is what makes org a using org of the account. Accounts added without this
        // helper have no such row.
        Host.sql("insert into t_bd_accountbanks_u (fdataid, fuseorgid) values (?, ?)", account.getPkValue(), org.getPkValue());
        return account;
    }

    private FormView open(Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_freechoice");
        parameter.setCustomParam("isCustomer", true);
        parameter.setCustomParam("type", "bd_customer");
        parameter.setCustomParam("payee", customer.getPkValue());
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    private static List<Object> listed(FormView view) {
        List<QFilter> filters = ((BillList) view.getControl("billlistap")).getFilterParameter().getQFilters();
        return Store.load("am_accountbank", filters.toArray(new QFilter[0])).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList());
    }

    @Test
    void theListOffersUsableAccountsOfTheInternalOrgInTheBillsCurrency() {
        DynamicObject normal = account("基本户", "normal", "0");
        // Three accounts should stay out of the filtered list. The closed one fails on status. The
        // one added directly has no use-org row. The usd account has its currency list emptied and
        // saved.
        account("已销户", "closed", "0");
        Host.add("bd_accountbanks", "name", "未分配", "acctstatus", "normal");
        DynamicObject usd = account("美元户", "normal", "0");
        usd.getDynamicObjectCollection("currency").clear();
        Store.save(usd);
        // With the org, a pay source, the pay bill type and the currency, only the normal account
        // in that currency remains. With just the org there is no currency filter, so the account
        // with no currency shows up too.
        assertEquals(Collections.singletonList(normal.getPkValue()), listed(open("internalOrg", org.getPkValue(), "sourcebill", "pay",
                "billtype", BillTypeConstants.PAYBILL_SYN, "currency", cny.getPkValue())));
        assertEquals(Arrays.asList(normal.getPkValue(), usd.getPkValue()), listed(open("internalOrg", org.getPkValue())));
    }

    @Test
    void digitalCurrencyPaymentsOfferTheWalletsTheyNeed() {
        DynamicObject settle = account("结算户", "normal", "0");
        // wallet is electronic (iselecpayment "1") and payer is not, and both relate to the settle
        // account.
        DynamicObject wallet = account("钱包", "normal", "1", "relatedsettleacct", new Object[]{settle.getPkValue()});
        DynamicObject payer = account("付款户", "normal", "0", "relatedsettleacct", new Object[]{settle.getPkValue()});
        // A wallet-essay payment with a payer account lists only that payer's related settlement
        // account.
        assertEquals(Collections.singletonList(settle.getPkValue()), listed(open("sourcebill", "pay", "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETESSAY.getValue(), "payeracctbank", payer.getPkValue())));
        // up is electronic and relates to payer, so a wallet-up payment from payer lists only up.
        DynamicObject up = account("额度户", "normal", "1", "relatedsettleacct", new Object[]{payer.getPkValue()});
        assertEquals(Collections.singletonList(up.getPkValue()), listed(open("sourcebill", "pay", "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETUP.getValue(), "payeracctbank", payer.getPkValue())));
        // Paying by wallet transfer with an internal org lists the electronic accounts. Without
        // internalOrg it lists the non-electronic ones, and a receiving source lists the
        // electronic ones again.
        assertEquals(Arrays.asList(wallet.getPkValue(), up.getPkValue()), listed(open("sourcebill", "pay", "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue(), "internalOrg", org.getPkValue())));
        assertEquals(Arrays.asList(settle.getPkValue(), payer.getPkValue()), listed(open("sourcebill", "pay", "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue())));
        assertEquals(Arrays.asList(wallet.getPkValue(), up.getPkValue()), listed(open("sourcebill", "rec", "settletype", dcep,
                "businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue())));
        // A receiving source with no settlement type lists the non-electronic accounts. A
        // wallet-up pay without the DCEP type or a payer lists all four accounts, so the business
        // type alone filters nothing.
        assertEquals(Arrays.asList(settle.getPkValue(), payer.getPkValue()), listed(open("sourcebill", "rec")));
        assertEquals(4, listed(open("sourcebill", "pay", "businesstype", PayBusinessTypeEnum.WALLETUP.getValue())).size());
    }

    @Test
    void okReturnsTheChosenAccountOrThePayeesBankRow() {
        DynamicObject normal = account("基本户", "normal", "0");
        FormView view = open();
        // With isCustomer set, the customer bank entry is visible and the supplier one hidden. It
        // is filled from the customer's bank rows in their order.
        assertTrue(view.isVisible("customerentrybank"));
        assertFalse(view.isVisible("supplierentrybank"));
        assertEquals(Arrays.asList("6225001", "6225002"), view.getModel().getEntryEntity("customerentrybank").stream()
                .map(row -> row.getString("bankaccount")).collect(Collectors.toList()));

        ((Tab) view.getControl("tabap")).select("accountbanktab");
        // On the account tab with nothing selected, OK returns an empty map.
        view.click("btnok");
        assertTrue(((Map<?, ?>) view.getReturnData()).isEmpty());

        FormView chosen = open();
        ((Tab) chosen.getControl("tabap")).select("accountbanktab");
        ((BillList) chosen.getControl("billlistap")).select(normal.getPkValue());
        // A selected list row comes back as its key together with the am_accountbank entity.
        chosen.click("btnok");
        assertEquals(normal.getPkValue(), ((Map<?, ?>) chosen.getReturnData()).get("id"));
        assertEquals("am_accountbank", ((Map<?, ?>) chosen.getReturnData()).get("entity"));

        FormView bankRow = open();
        ((Tab) bankRow.getControl("tabap")).select("entrybanktab");
        // On the bank-row tab the current row decides the result. Row 1, the second row, returns
        // that entry row's key with bd_customer as the entity, and the form closes.
        bankRow.getModel().setEntryCurrentRowIndex("customerentrybank", 1);
        bankRow.click("btnok");
        Object secondRow = customer.getDynamicObjectCollection("entry_bank").get(1).getPkValue();
        assertEquals(secondRow, ((Map<?, ?>) bankRow.getReturnData()).get("id"));
        assertEquals("bd_customer", ((Map<?, ?>) bankRow.getReturnData()).get("entity"));
        assertTrue(bankRow.isClosed());
    }
}
