/*
 * Holds the id of the convert rule that turns a pay bill whose ticket was returned into a receipt
 * bill.
 */
package kd.fi.cas.enums;

/**
 * 转换规则
 */
public enum ConvertRuleIdEnum {
    /**
     * 付款单退票自动生成收款单
     */
    AUTO_RENOTE_PAY_REV("cas_pay_rec_autorenote");

    private final String ruleId;

    ConvertRuleIdEnum(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
