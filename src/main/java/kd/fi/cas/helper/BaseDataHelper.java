package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 基础资料工具
 */
public class BaseDataHelper {

    /**
     * 汇率表的汇率 from the source to the target currency on the date; zero when the table has none. Table 0: the
     * org's exchange-rate table.
     */
    public static BigDecimal getExchangeRateByTable(long srcCurrencyId, long destCurrencyId, long orgId, Date date, long exrateTableId) {
        // Table 0 means the org's table. If the org has none, 0 is still passed on.
        if (exrateTableId == 0L) {
            DynamicObject table = SystemStatusCtrolHelper.getExrateTable(orgId);
            exrateTableId = table == null ? 0L : table.getLong("id");
        }
        Object rate = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTableId, date).get("exchangeRate");
        // Zero stands for no rate. Callers must check for it before multiplying with it.
        return rate == null ? BigDecimal.ZERO : (BigDecimal) rate;
    }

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
