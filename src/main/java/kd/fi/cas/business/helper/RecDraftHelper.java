package kd.fi.cas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款单票据
 */
public class RecDraftHelper {

    /**
     * 可收的票据：registered receivable drafts of the receipt's org and currency not yet endorsed (and the extra
     * filter, if any), or the drafts kept.
     */
    public static QFilter getDraftFilter(Long recBillId, List<Long> keepDraftIds, QFilter extraFilter) {
        // Only org and currency are needed to build the filter.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "id,org,currency");
        QFilter filter = new QFilter("company", "=", recBill.getDynamicObject("org"));
        filter.and(new QFilter("currency", "=", recBill.getDynamicObject("currency")));
        filter.and(new QFilter("rptype", "=", "receivebill"));
        filter.and(new QFilter("draftbillstatus", "=", "registered"));
        filter.and(new QFilter("isendorsepay", "=", false));
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        // The or applies to the whole chain above, so the kept drafts pass whatever their org,
        // currency, status or extra filter.
        return filter.or(new QFilter("id", "in", keepDraftIds));
    }
}
