/*
 * Tests the picker that lists bills related to a receipt, for a refund or renote. setUp seeds an
 * org, a currency, account 9555, and a receipt from payer 7 whose payer account is 6222. It also
 * registers the PAYBILL_SYN bill type. payBill() stores a bill paying 6222 from that account with
 * 100 left to refund, with extra pairs appended. open() passes the bill type, receipt id and
 * operate key, and column() reads the entry rows.
 */
package kd.fi.cas.formplugin.refund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.pojo.ReceiptRefund;
import stubs.host.FormView;
import stubs.host.Host;

class RefundReleBillPluginTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject account;
    private Object receipt;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "name", "总公司");
        cny = Host.add("bd_currency", "name", "人民币");
        account = Host.add("bd_accountbanks", "name", "基本户", "bankaccountnumber", "9555");
        receipt = Host.add("cas_recbill", "org", org.getPkValue(), "currency", cny.getPkValue(), "payeracctbanknum", "6222",
                "payer", 7L, "accountbank", account.getPkValue()).getPkValue();
        // This bill type record is what the FK4 bill's billtype points to.
        Host.add("bos_billtype", "id", BillTypeConstants.PAYBILL_SYN, "billformid", "cas_paybill");
    }

    private Object payBill(String billno, String status, Object... more) {
        List<Object> fields = new java.util.ArrayList<>(Arrays.asList("billno", billno, "billstatus", status, "org", org.getPkValue(),
                "currency", cny.getPkValue(), "payeebanknum", "6222", "payeename", "供应商甲", "totalremainrefundamt", 100,
                "payeracctbank", account.getPkValue(), "actpayamt", 100));
        fields.addAll(Arrays.asList(more));
        return Host.add("cas_paybill", fields.toArray()).getPkValue();
    }

    private FormView open(String billType, String operateKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_refundrelebill");
        parameter.setCustomParam("releBillType", billType);
        parameter.setCustomParam("revBillId", receipt);
        parameter.setCustomParam("operateKey", operateKey);
        return Host.open(parameter, null);
    }

    private static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void refundsListThePaidBillsToTheReceiptsAccount() {
        // Refund lists only FK1: FK2 is entrusted, FK3 is in renote status, FK4 has the syn type,
        // FK5 has nothing left to refund, and FK6 is refunded and pays another account.
        payBill("FK1", BillStatusEnum.PAY.getValue());
        payBill("FK2", BillStatusEnum.PAY.getValue(), "entrustorg", org.getPkValue());
        payBill("FK3", BillStatusEnum.RENOTE.getValue());
        payBill("FK4", BillStatusEnum.PAY.getValue(), "billtype", BillTypeConstants.PAYBILL_SYN);
        payBill("FK5", BillStatusEnum.PAY.getValue(), "totalremainrefundamt", 0);
        payBill("FK6", BillStatusEnum.REFUND.getValue(), "payeebanknum", "6333", "payeename", "张三");
        FormView view = open("cas_paybill", "refund");
        assertEquals("付款处理", ((Label) view.getControl("labeltitle")).getText());
        // The search starts from the receipt's payer account, 6222.
        assertEquals(Collections.singletonMap("payeebanknum", "6222"), ((Search) view.getControl("searchap")).getSearchCondition());
        assertEquals(Collections.singletonList("FK1"), column(view, "billno"));
        // The payer bank column shows the account number 9555, not its id.
        assertEquals(Collections.singletonList("9555"), column(view, "payeracctbank"));
        // Renote lists FK1, FK3 and FK4, so it takes the renote status and the syn type but still
        // leaves out FK2, FK5 and FK6.
        assertEquals(Arrays.asList("FK1", "FK3", "FK4"), column(open("cas_paybill", "renote"), "billno"));

        ((Search) view.getControl("searchap")).enter("张三", "payee");
        assertEquals(Collections.singletonList("FK6"), column(view, "billno"));
        ((Search) view.getControl("searchap")).enter("FK1", "billno");
        assertEquals(Collections.singletonList("FK1"), column(view, "billno"));
    }

    @Test
    void agentPayAndTransactionsListTheirRefundableRows() {
        // Only the first row has something left to refund, is marked successful and pays 6222, so
        // it is the only one listed.
        Host.add("cas_agentpaybill", "org", org.getPkValue(), "currency", cny.getPkValue(), "entry", new Object[][]{
                {"payeeacctbank", "6222", "e_remainrefundamt", 10, "e_issuccess", true, "payeename", "员工甲"},
                {"payeeacctbank", "6222", "e_remainrefundamt", 0, "e_issuccess", true},
                {"payeeacctbank", "6222", "e_remainrefundamt", 10, "e_issuccess", false},
                {"payeeacctbank", "7000", "e_remainrefundamt", 10, "e_issuccess", true}});
        FormView agent = open("cas_agentpaybill", "refund");
        assertEquals("代发处理", ((Label) agent.getControl("labeltitle")).getText());
        // The payee column takes its value from the entry's payeename.
        assertEquals(Collections.singletonList("员工甲"), column(agent, "payee"));

        // JY1's payee 7 is the receipt's payer, and refund lists only JY1.
        Host.add("ifm_transhandlebill", "billno", "JY1", "org", org.getPkValue(), "currency", cny.getPkValue(), "payee", 7L, "payeebanknum", "6222");
        // JY2 pays from the receipt's account through agentpayeraccount, and renote lists only
        // JY2.
        Host.add("ifm_transhandlebill", "billno", "JY2", "org", org.getPkValue(), "currency", cny.getPkValue(), "payee", 8L, "payeebanknum", "6222",
                "agentpayeraccount", account.getPkValue());
        assertEquals(Collections.singletonList("JY1"), column(open("ifm_transhandlebill", "refund"), "billno"));
        FormView renote = open("ifm_transhandlebill", "renote");
        assertEquals("付款交易处理", ((Label) renote.getControl("labeltitle")).getText());
        assertEquals(Collections.singletonList("JY2"), column(renote, "billno"));
    }

    @Test
    void okReturnsTheChosenRows() {
        Object bill = payBill("FK1", BillStatusEnum.PAY.getValue());
        FormView view = open("cas_paybill", "refund");
        // With no row selected, OK shows a tip and returns nothing.
        view.click("btnok");
        assertTrue(view.shown().contains("tip:请选择要操作的数据行"));
        assertEquals(null, view.getReturnData());
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        view.click("btnok");
        List<?> returned = (List<?>) view.getReturnData();
        assertEquals(bill, ((ReceiptRefund) returned.get(0)).getId());
        assertEquals("cas_paybill", ((ReceiptRefund) returned.get(0)).getBillType());
        assertTrue(view.isClosed());
    }
}
