/*
 * Finds the bank transaction flows (bei_transdetail_cas) linked to bills through sourcebilltype
 * and sourcebillid. It can return their ids or their electronic receipt numbers, for one bill or
 * for selected list rows. Both paths run the same flows() query, with one bill's key or with all
 * selected keys. The bank check flags are read from the bills themselves instead of from the
 * flows.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 单据与银行交易明细的关联 (bei_transdetail_cas flows linked to a bill by its entity and id)
 */
public class HandLinkBillHelper {

    /**
     * 关联的交易明细id, never null.
     */
    public static Set<Long> showBotpTransDetails(DynamicObject bill, String entityName) {
        // Gives an empty set when no flow points at the bill.
        return detailIds(flows(Arrays.asList(bill.getPkValue()), entityName));
    }

    public static Set<Long> showBotpTransDetails(ListSelectedRowCollection rows, String entityName) {
        return detailIds(flows(Arrays.asList(rows.getPrimaryKeyValues()), entityName));
    }

    /**
     * 关联交易明细的电子回单号 (a list the caller may add to).
     */
    public static List<String> getReceiptNoByDetails(DynamicObject bill, String entityName) {
        // Keeps the load order, skips blank numbers and keeps duplicates, since it returns a list.
        return receiptNos(flows(Arrays.asList(bill.getPkValue()), entityName));
    }

    public static List<String> getReceiptNoByDetails(ListSelectedRowCollection rows, String entityName) {
        return receiptNos(flows(Arrays.asList(rows.getPrimaryKeyValues()), entityName));
    }

    /**
     * 单据的对账标识码
     */
    public static String getBankCheckFlagNoDetail(DynamicObject bill, String entityName) {
        // Read directly from the given bill, with no query; the result may be null or empty.
        return bill.getString("bankcheckflag");
    }

    /**
     * 所选单据的对账标识码, joined by ",".
     */
    public static String getBankCheckFlagNoDetail(ListSelectedRowCollection rows, String entityName) {
        // Blank flags are skipped, so the result can be "" and never holds empty slots; for
        // example, flags F1, none and F2 give "F1,F2".
        StringJoiner flags = new StringJoiner(",");
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id,bankcheckflag",
                new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())})) {
            if (EmptyUtil.isNotEmpty(bill.getString("bankcheckflag"))) {
                flags.add(bill.getString("bankcheckflag"));
            }
        }
        return flags.toString();
    }

    /**
     * Gives the same result as getBankCheckFlagNoDetail for the rows.
     */
    public static String getBankCheckFlagNoDetail1(ListSelectedRowCollection rows, String entityName) {
        return getBankCheckFlagNoDetail(rows, entityName);
    }

    /**
     * Only id and receiptno are loaded, so callers of the flows can read only those two fields.
     */
    private static DynamicObject[] flows(List<Object> billIds, String entityName) {
        return BusinessDataServiceHelper.load("bei_transdetail_cas", "id,receiptno", new QFilter[]{
                new QFilter("sourcebilltype", "=", entityName), new QFilter("sourcebillid", "in", billIds)});
    }

    private static Set<Long> detailIds(DynamicObject[] flows) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject flow : flows) {
            // The set removes duplicate ids.
            ids.add(flow.getLong("id"));
        }
        return ids;
    }

    private static List<String> receiptNos(DynamicObject[] flows) {
        List<String> receiptNos = new ArrayList<>();
        for (DynamicObject flow : flows) {
            if (EmptyUtil.isNotEmpty(flow.getString("receiptno"))) {
                receiptNos.add(flow.getString("receiptno"));
            }
        }
        return receiptNos;
    }
}
