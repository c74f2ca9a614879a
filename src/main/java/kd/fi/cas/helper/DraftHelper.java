/*
 * Maps drafts to their current available amount. It first collects draft ids from the given rows,
 * reading each multi-base-data row's fbasedataid or each draft row's own id. It then loads only id
 * and availableamount for those drafts in one query and keys each amount by its draft id.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 票据工具
 */
public class DraftHelper {

    /**
     * 票据最新可用金额：draft id → its current available amount. The rows are multi-base-data rows ("settlenumber")
     * or the drafts themselves ("draft").
     */
    public static Map<Long, BigDecimal> getNewestAvailamountMap(DynamicObjectCollection rows, String kind) {
        List<Long> draftIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Any kind other than "settlenumber" reads the row's own id, and each settlenumber row
            // is expected to hold a draft in fbasedataid.
            draftIds.add("settlenumber".equals(kind) ? row.getDynamicObject("fbasedataid").getLong("id") : row.getLong("id"));
        }
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject draft : BusinessDataServiceHelper.load("cdm_draftbillf7", "id,availableamount",
                new QFilter[]{new QFilter("id", "in", draftIds)})) {
            // Ids with no matching draft get no entry, so lookups return null for them, and
            // duplicate ids collapse into one key.
            amounts.put(draft.getLong("id"), draft.getBigDecimal("availableamount"));
        }
        return amounts;
    }
}
