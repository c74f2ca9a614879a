/*
 * Holds one refund row built from a paying bill. One constructor reads only header fields of a
 * pay-type bill. The other reads an agent pay bill's header plus one entry, so one agent bill can
 * yield several rows that differ by entryid. Most fields have getters only; id, bill type and
 * entry id can also be set.
 */
package kd.fi.cas.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 退款释放的单据行：the values a refund grid shows for a paying bill (or an agent pay bill's row).
 */
public class ReceiptRefund implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String targetBillType;
    private String billNo;
    private String payerAccountBank;
    /**
     * Stores the currency's id, read through currency.id, rather than the currency record.
     */
    private Long currency;
    private BigDecimal paymentAmt;
    private String payee;
    private String payeeBankNum;
    private String description;
    private String usage;
    private String sourceBillType;
    private String billType;
    /**
     * Null for pay-type bills, since only the agent-bill constructor fills it.
     */
    private Long entryid;

    /**
     * The no-arg constructor leaves every field null.
     */
    public ReceiptRefund() {
    }

    /**
     * 付款类单据：from the bill's pay-bill fields.
     */
    public ReceiptRefund(DynamicObject bill, String billType) {
        this.id = bill.getLong("id");
        // Both bill type fields start as the given entity name, but only billType has a setter, so
        // the two can differ later.
        this.targetBillType = billType;
        this.billNo = bill.getString("billno");
        // A dotted name reads a field of the referenced record, here the payer account's number.
        this.payerAccountBank = bill.getString("payeracctbank.bankaccountnumber");
        this.currency = bill.getLong("currency.id");
        this.paymentAmt = bill.getBigDecimal("actpayamt");
        this.payee = bill.getString("payeename");
        this.payeeBankNum = bill.getString("payeebanknum");
        this.description = bill.getString("description");
        // Usage is filled only here; the agent-bill constructor leaves it null.
        this.usage = bill.getString("usage");
        this.sourceBillType = bill.getString("sourcebilltype");
        this.billType = billType;
    }

    /**
     * 代发单的一行
     */
    public ReceiptRefund(DynamicObject agentBill, DynamicObject entry) {
        this.id = agentBill.getLong("id");
        this.targetBillType = "cas_agentpaybill";
        this.billNo = agentBill.getString("billno");
        this.payerAccountBank = agentBill.getString("payeracctbank.bankaccountnumber");
        this.currency = agentBill.getLong("currency.id");
        // Amount, payee, payee account and remark come from the entry, while id, number, payer
        // account, currency and source type come from the header.
        this.paymentAmt = entry.getBigDecimal("e_amount");
        this.payee = entry.getString("payeename");
        this.payeeBankNum = entry.getString("payeeacctbank");
        this.description = entry.getString("e_remark");
        this.sourceBillType = agentBill.getString("sourcebilltype");
        this.billType = "cas_agentpaybill";
        this.entryid = entry.getLong("id");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getPayerAccountBank() {
        return payerAccountBank;
    }

    public Long getCurrency() {
        return currency;
    }

    public BigDecimal getPaymentAmt() {
        return paymentAmt;
    }

    public String getPayee() {
        return payee;
    }

    public String getPayeeBankNum() {
        return payeeBankNum;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }
}
