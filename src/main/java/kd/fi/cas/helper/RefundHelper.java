/*
 * Each public loader names a target bill entity and delegates to one private query. That query
 * loads the receipt bill's org and currency, adds equality filters on both to a copy of the
 * caller's filters, and loads full records of the target entity. The refund and renote variants of
 * an entity run the identical query, and the transfer-handle variant wraps the resulting array in
 * a collection.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 退款退票：the bills a receipt may release, those of the receipt's org and currency that pass the filters.
 */
public class RefundHelper {

    public static DynamicObject[] loadPaymentBillsRefund(Long recBillId, List<QFilter> filters) {
        return load("cas_paybill", recBillId, filters);
    }

    public static DynamicObject[] loadPaymentBillsRenote(Long recBillId, List<QFilter> filters) {
        return load("cas_paybill", recBillId, filters);
    }

    public static DynamicObject[] loadAgentPayBillsRefund(Long recBillId, List<QFilter> filters) {
        return load("cas_agentpaybill", recBillId, filters);
    }

    public static DynamicObject[] loadAgentPayBillsRenote(Long recBillId, List<QFilter> filters) {
        return load("cas_agentpaybill", recBillId, filters);
    }

    public static DynamicObjectCollection loadIfmTransHandleBills(DynamicObject recBill, List<QFilter> filters) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.addAll(Arrays.asList(load("ifm_transhandlebill", (Long) recBill.getPkValue(), filters)));
        return bills;
    }

    private static DynamicObject[] load(String entityName, Long recBillId, List<QFilter> filters) {
        // The receipt is expected to exist, because its org and currency are read with no null
        // check.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "id,org,currency");
        // Working on a copy keeps the caller's list free of the two added filters.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "=", recBill.getDynamicObject("org")));
        all.add(new QFilter("currency", "=", recBill.getDynamicObject("currency")));
        return BusinessDataServiceHelper.load(entityName, null, all.toArray(new QFilter[0]));
    }
}
