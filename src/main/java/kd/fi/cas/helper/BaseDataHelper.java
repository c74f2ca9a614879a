package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 基础资料工具
 */
public class BaseDataHelper {

    /**
     * 结算方式是否现金; an empty settle type is not.
     */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return settleType != null && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * 结算方式是否数字人民币; an empty settle type is not.
     */
    public static boolean isSettleTypeDcep(DynamicObject settleType) {
        return settleType != null && SettleMentTypeEnum.DCEP.getValue().equals(settleType.getString("settlementtype"));
    }
}
