/*
 * Tests the payee change bill "cas_paychgbill" opened from a source bill. The change helper passes
 * the source type, source id and a fixed change cause, plus any extra parameters given as name and
 * value pairs. The value helper reads a header value, or a row value when a row index is given,
 * and turns references into their primary keys. The tests cover copying from a pay bill, taking
 * chosen rows from an agent pay bill, loading a stored change bill, looking up a new bank by its
 * typed name, and refusing a save when nothing changed.
 */
package kd.fi.cas.formplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import stubs.host.FormView;
import stubs.host.Host;

class RecInfoChgEditTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject cmb;
    private DynamicObject account;
    private Object bank;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // User 1 is the logged-in user and becomes the change bill's applyuser.
        Host.add("bos_user", "id", 1L, "name", "张三");
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币");
        cmb = Host.add("bd_bebank", "name", "招商银行深圳分行", "provincetxt", "广东", "citytxt", "深圳", "union_number", "308584");
        account = Host.add("bd_accountbanks", "name", "基本户");
        // A settlement type of "BANK"; tests that need other behaviour make cash and DCEP types of
        // their own.
        bank = Host.add("bd_settlementtype", "settlementtype", "BANK").getPkValue();
    }

    /**
     * Builds one pay bill numbered "FK001" with a supplier payee, a payee bank, an amount of 100
     * and a payer bank account; only the settlement type varies.
     */
    private Object payBill(Object settleType) {
        return Host.add("cas_paybill", "billno", "FK001", "org", org.getPkValue(), "currency", cny.getPkValue(), "settletype", settleType,
                "payeetype", "bd_supplier", "payee", 7L, "payeename", "供应商甲", "recaccbankname", "甲公司", "payeebanknum", "6222",
                "payeebank", cmb.getPkValue(), "payeebankname", "招行", "usage", "货款", "actpayamt", 100,
                "businesstype", PayBusinessTypeEnum.WALLETESSAY.getValue(), "institutioncode", "C01", "payeracctbank", account.getPkValue()).getPkValue();
    }

    private static FormView change(String sourceType, Object sourceId, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_paychgbill");
        parameter.setCustomParam("sourceType", sourceType);
        parameter.setCustomParam("sourceId", sourceId);
        parameter.setCustomParam("changeCause", "账号错误");
        // Extra parameters are read two at a time as name and value.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter, null);
    }

    private static Object value(FormView view, String key, int... row) {
        Object value = row.length == 0 ? view.getModel().getValue(key) : view.getModel().getValue(key, row[0]);
        // References become their primary keys so that whole lists of values can be compared at
        // once.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Test
    void aChangeOfAPayBillCopiesItsPayeeIntoTheFirstRow() {
        FormView view = change("cas_paybill", payBill(bank));
        // The header gets status "A", the source bill number, change type "recchg", the source org
        // and currency, user 1 as applicant and the change cause as remark.
        assertEquals(Arrays.asList("A", "FK001", "recchg", org.getPkValue(), cny.getPkValue(), 1L, "账号错误"),
                Arrays.asList(value(view, "billstatus"), value(view, "sourcebillno"), value(view, "chgtype"), value(view, "org"),
                        value(view, "sourcecurrency"), value(view, "applyuser"), value(view, "remark")));
        // Row 0 copies the pay bill's usage, payee name and id, account name, account number,
        // bank, institution code and settlement type.
        assertEquals(Arrays.asList("货款", "供应商甲", 7L, "甲公司", "6222", cmb.getPkValue(), "C01", bank),
                Arrays.asList(value(view, "usage", 0), value(view, "recer", 0), value(view, "recerid", 0), value(view, "recername", 0),
                        value(view, "recacctbank", 0), value(view, "recerbank", 0), value(view, "institutioncode", 0),
                        value(view, "settletype", 0)));
        assertEquals(account.getPkValue(), value(view, "payeracctbank", 0));
    }

    @Test
    void aChangeOfAnAgentPayBillTakesTheSelectedRows() {
        DynamicObject agent = Host.add("cas_agentpaybill", "org", org.getPkValue(), "currency", cny.getPkValue(), "settletype", bank,
                "payeetype", "bd_supplier", "payeetypelist", "bd_supplier", "isencryption", true, "entry", new Object[][]{
                        {"e_amount", 10, "payee", Host.add("bd_supplier", "name", "总公司").getPkValue(), "payeeacctbank", "6001"},
                        {"e_amount", 20, "payeeacctbank", "6002"},
                        {"e_amount", 30, "payeeacctbank", "6003"}});
        List<Object> rows = agent.getDynamicObjectCollection("entry").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        // selectEntryRows lists the ids of rows one and three, so only their accounts "6001" and
        // "6003" become change rows.
        FormView view = change("cas_agentpaybill", agent.getPkValue(), "selectEntryRows", "[" + rows.get(0) + "," + rows.get(2) + "]");
        assertEquals(Arrays.asList("6001", "6003"), view.getModel().getEntryEntity("entrys").stream()
                .map(row -> row.getString("recacctbank")).collect(Collectors.toList()));
        // For this encrypted agent pay bill, the first change row's paid amount comes through as
        // zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value(view, "actpayamt", 0)));
        // The recipient is the name of the row's payee record.
        assertEquals("总公司", value(view, "recer", 0));
        // Without selectEntryRows, all three entry rows are taken.
        assertEquals(3, change("cas_agentpaybill", agent.getPkValue()).getModel().getEntryRowCount("entrys"));
    }

    @Test
    void bindingFillsThePayerAccountAndBankNames() {
        Object cashBill = payBill(Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.MONEY.getValue()).getPkValue());
        Object cashAccount = Host.add("cas_accountcash", "name", "现金户").getPkValue();
        DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(cashBill, "cas_paybill");
        // A cash payer account is set on the stored pay bill, so a change bill loaded from it can
        // show that account.
        bill.set("payeracctcash", cashAccount);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        // The stored change bill has a new bank but an empty bank name; loading it fills in the
        // bank's name.
        Object stored = Host.add("cas_paychgbill", "sourcebilltype", "cas_paybill", "sourcebillid", cashBill,
                "entrys", new Object[][]{{"afterrecerbank", cmb.getPkValue(), "afterrecerbankname", ""}}).getPkValue();
        FormView view = Host.load("cas_paychgbill", stored);
        assertEquals(cashAccount, value(view, "payeracctcash", 0));
        assertEquals("招商银行深圳分行", value(view, "afterrecerbankname", 0));
        // With the cash settlement type, the after-change cash account field is visible; the DCEP
        // type below hides it.
        assertTrue(view.isVisible("afterpayeracctcash"));

        Object dcep = Host.add("bd_settlementtype", "settlementtype", SettleMentTypeEnum.DCEP.getValue()).getPkValue();
        assertFalse(change("cas_paybill", payBill(dcep)).isVisible("afterpayeracctcash"));
        // Opened with no source, the change bill has no payer bank account on its first row.
        assertNull(value(Host.open("cas_paychgbill"), "payeracctbank", 0));
    }

    @Test
    void theNewBankFillsItsDetailsAndATypedNameFindsIt() {
        FormView typed = change("cas_paybill", payBill(bank));
        // A typed name that matches a bank's name finds that bank and fills its province, city and
        // union number.
        typed.edit("afterrecerbankname", "招商银行深圳分行", 0);
        assertEquals(cmb.getPkValue(), value(typed, "afterrecerbank", 0));
        assertEquals(Arrays.asList("广东", "深圳", "308584"), Arrays.asList(value(typed, "afterrecprovince", 0),
                value(typed, "afterreccity", 0), value(typed, "afterrecbanknumber", 0)));
        typed.edit("afterrecerbankname", "不存在的银行", 0);
        // A name that matches nothing clears the bank found earlier.
        assertNull(value(typed, "afterrecerbank", 0));

        FormView unknown = change("cas_paybill", payBill(bank));
        unknown.edit("afterrecerbankname", "不存在的银行", 0);
        assertNull(value(unknown, "afterrecerbank", 0));
        assertNull(value(unknown, "afterrecbanknumber", 0));

        // Clicking the name field opens a picker on the bank list.
        unknown.click("afterrecerbankname");
        assertEquals("bd_bebank", ((ListShowParameter) unknown.shownForms().get(0)).getBillFormId());
    }

    @Test
    void savingWithoutAChangeIsRefused() {
        FormView view = change("cas_paybill", payBill(bank));
        // Saving with nothing changed is refused with a tip; changing the province alone is enough
        // for the save to succeed.
        assertFalse(view.operate("save").isSuccess());
        assertEquals(Collections.singletonList("tip:支付信息无变更，请重新填写。"), view.shown());
        view.edit("afterrecprovince", "广西", 0);
        assertTrue(view.operate("save").isSuccess());
    }
}
