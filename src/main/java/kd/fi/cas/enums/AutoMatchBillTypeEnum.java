package kd.fi.cas.enums;

/**
 * 智能匹配的业务单据：the bill entity of each match business type and its default date field.
 */
public enum AutoMatchBillTypeEnum {
    /**
     * Each constant ties a match business type to the bill entity it matches against. getByType
     * finds a constant by the type's value string.
     */
    RECBILL(MatchBizTypeEnum.REC, "cas_recbill"),
    PAYBILL(MatchBizTypeEnum.PAY, "cas_paybill"),
    AGENTPAYBILL(MatchBizTypeEnum.AGENTPAY, "cas_agentpaybill"),
    TRANSUPBILL(MatchBizTypeEnum.TRANSUP, "fca_transupbill"),
    TRANSDOWNBILL(MatchBizTypeEnum.TRANSDOWN, "fca_transdownbill"),
    TRANSHANDLEBILL(MatchBizTypeEnum.TRANSHANDLE, "ifm_transhandlebill"),
    EXCHANGEBILL(MatchBizTypeEnum.EXCHANGE, "cas_exchangebill");

    private final MatchBizTypeEnum bizType;
    private final String billEntity;

    AutoMatchBillTypeEnum(MatchBizTypeEnum bizType, String billEntity) {
        this.bizType = bizType;
        this.billEntity = billEntity;
    }

    /**
     * The bill type of a match business type value; null for none.
     */
    public static AutoMatchBillTypeEnum getByType(String bizType) {
        // Linear scan over seven constants. The match is exact and case-sensitive, so "pay" finds
        // PAYBILL and "Pay" finds nothing.
        for (AutoMatchBillTypeEnum type : values()) {
            if (type.getBizType().equals(bizType)) {
                return type;
            }
        }
        // A null or unknown type gives null, so callers must check before calling getBillEntity.
        return null;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBizType() {
        return bizType.getValue();
    }

    /**
     * 默认业务日期字段
     */
    public String getDefaultDateProp() {
        // Every bill type uses the same date field.
        return "bizdate";
    }
}
