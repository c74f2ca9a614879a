/*
 * Lists the business types that smart matching works on, each with a stored code, a Chinese
 * display text and a resource key. AutoMatchBillTypeEnum.getByType compares incoming strings
 * against these codes with equals.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 智能匹配的业务类型
 */
public enum MatchBizTypeEnum {
    REC("rec", "收款单", "MatchBizTypeEnum_0"),
    PAY("pay", "付款单", "MatchBizTypeEnum_1"),
    AGENTPAY("agentpay", "代发单", "MatchBizTypeEnum_2"),
    TRANSUP("transup", "上划单", "MatchBizTypeEnum_3"),
    TRANSDOWN("transdown", "下拨单", "MatchBizTypeEnum_4"),
    TRANSHANDLE("transhandle", "交易处理单", "MatchBizTypeEnum_5"),
    EXCHANGE("exchange", "外汇兑换单", "MatchBizTypeEnum_6");

    private final String value;
    private final String name;
    private final String resKey;

    MatchBizTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /**
     * Codes are lowercase keys such as "rec", and matching is case-sensitive, so "REC" finds no
     * bill type.
     */
    public String getValue() {
        return value;
    }

    public String getName() {
        // Loads the localized name through ResManager by resource key in the fi-cas-formplugin
        // project, with the Chinese text passed as the default.
        return ResManager.loadKDString(name, resKey, "fi-cas-formplugin");
    }
}
