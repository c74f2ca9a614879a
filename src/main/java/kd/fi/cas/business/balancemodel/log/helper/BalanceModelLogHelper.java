package kd.fi.cas.business.balancemodel.log.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * 余额模型日志：what each change of a statement adds to or takes from the balances.
 */
public class BalanceModelLogHelper {

    /**
     * A log record of the operation for each statement: its id, account, currency, date and amounts.
     */
    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        // One log per bill, in the order of the array; an empty array still reaches the save, with
        // no records.
        DynamicObject[] logs = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_balancemodellog");
            // The constant's name ("DELETE" or "ADD") is stored as text, so renaming a constant
            // changes what new logs hold.
            log.set("operatetype", operateType.name());
            log.set("billid", bills[i].getLong("id"));
            log.set("accountbank", bills[i].get("accountbank"));
            log.set("currency", bills[i].get("currency"));
            log.set("bizdate", bills[i].get("bizdate"));
            log.set("debitamount", bills[i].get("debitamount"));
            log.set("creditamount", bills[i].get("creditamount"));
            logs[i] = log;
        }
        // All logs are saved in a single call, after every one is built.
        SaveServiceHelper.save(logs);
    }
}
