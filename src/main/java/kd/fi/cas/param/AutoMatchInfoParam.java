/*
 * Carries one match between a bank detail record and a business bill. The identifiers and numbers
 * of both sides, the currency, amount, business date, direction and related flags are fixed at
 * construction. The differing-match source entity is the only field set afterwards. Because the
 * class implements Serializable, every field must be serialisable as well, and all of them are JDK
 * value types.
 */
package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 流水与业务单据的一笔匹配
 */
public class AutoMatchInfoParam implements Serializable {
    /**
     * Fixed version that serialisation checks when it reads a stored copy back.
     */
    private static final long serialVersionUID = 1L;
    private final String dataEntityType;
    private final String detailNo;
    private final Long detailId;
    private final String billType;
    private final String billNo;
    private final Long billId;
    private final Long billEntryId;
    private final Long currencyId;
    private final String traceType;
    /**
     * BigDecimal is immutable, so holding the caller's amount shares nothing that can change,
     * whereas the Date in bizDate is mutable and stays shared with the caller.
     */
    private final BigDecimal amount;
    private final String bankCheckFlag;
    private final Date bizDate;
    private final String opNumber;
    private final String direction;
    /**
     * This is the one mutable field, and it stays null until setDifferMatchSourceEntity is called.
     */
    private String differMatchSourceEntity;

    /**
     * Arguments are stored as given, with no checks, and nulls are kept.
     */
    public AutoMatchInfoParam(String dataEntityType, String detailNo, Long detailId, String billType, String billNo, Long billId,
                              Long billEntryId, Long currencyId, String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate,
                              String opNumber, String direction) {
        this.dataEntityType = dataEntityType;
        this.detailNo = detailNo;
        this.detailId = detailId;
        this.billType = billType;
        this.billNo = billNo;
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
        this.opNumber = opNumber;
        this.direction = direction;
    }

    /**
     * 匹配记录的实体：bei_intelrec or bei_intelpay.
     */
    public String getDataEntityType() {
        return dataEntityType;
    }

    public String getDetailNo() {
        return detailNo;
    }

    public Long getDetailId() {
        return detailId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getTraceType() {
        return traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public Date getBizDate() {
        // Returns the stored Date itself, so changing the returned object changes this match's
        // date.
        return bizDate;
    }

    public String getOpNumber() {
        return opNumber;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * 差额匹配的流水实体
     */
    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }
}
