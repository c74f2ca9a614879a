/*
 * Saves one cas_flowconfirmlog record per automatic match, copying the flow detail id, bill type,
 * bill, entry, amount and operation number from the match and adding the confirmation way. All
 * records are saved in a single batch call.
 */
package kd.fi.cas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;

/**
 * 流水到账确认日志：a cas_flowconfirmlog record per match.
 */
public class CasFlowConfirmLogHelper {

    /**
     * Records are built in list order and saved together, so an empty list saves an empty array;
     * every record gets the same way value.
     */
    public static void saveMatchLog(List<AutoMatchInfoParam> matches, String way) {
        DynamicObject[] logs = new DynamicObject[matches.size()];
        for (int i = 0; i < logs.length; i++) {
            AutoMatchInfoParam match = matches.get(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
            log.set("detailid", match.getDetailId());
            log.set("billtype", match.getBillType());
            log.set("billid", match.getBillId());
            log.set("billentryid", match.getBillEntryId());
            log.set("amount", match.getAmount());
            log.set("opnumber", match.getOpNumber());
            log.set("way", way);
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }

    public static void saveDifferMatchLog(List<AutoMatchInfoParam> matches) {
        // Same as saveMatchLog, with the way fixed to the DIFFERMATCH value of ReceredWayEnum.
        saveMatchLog(matches, ReceredWayEnum.DIFFERMATCH.getValue());
    }
}
