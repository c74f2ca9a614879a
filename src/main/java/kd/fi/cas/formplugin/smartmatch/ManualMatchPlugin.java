/*
 * Holds static lookup tables for manually matching bank flows against business bills, keyed by
 * bill list key, plus two helpers that use these keys. matchFieldMap gives each bill type its
 * unmatched-amount fields and the fields to query. billListFieldMap is derived from it at class
 * load as bill number, first unmatched-amount field and currency field. getRecFlowBizAmtField
 * picks which unmatched amount to read for the flow's direction and level. bizBillToSameDynObj
 * turns queried bills of any of these types into one common map shape, one map per bill or per
 * bill entry.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.plugin.AbstractListPlugin;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 手工匹配：the fields of the business bills a bank flow is matched with, by bill list ("list_" + entity).
 */
public class ManualMatchPlugin extends AbstractListPlugin {

    /**
     * 单据列表 → (未匹配金额字段, 查询字段)
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new HashMap<>();

    /**
     * 单据列表 → (单据编号, 未匹配金额, 币别)
     */
    public static final Map<String, List<String>> billListFieldMap = new HashMap<>();

    static {
        // Single-field list shared by every bill type except exchange bills, which have separate
        // buy and sell unmatched amounts.
        List<String> unmatched = Arrays.asList("unmatchamt");
        matchFieldMap.put("list_cas_recbill", Pair.of(unmatched, "id,billno,currency,unmatchamt"));
        matchFieldMap.put("list_cas_paybill", Pair.of(unmatched, "id,billno,dpcurrency,unmatchamt"));
        // Agent pay bills and the two fca transfer bills also select entry id, seq and entry
        // unmatched amount for entry-level matching. Agent pay bills use the entry table entry,
        // while the fca bills use entrys.
        matchFieldMap.put("list_cas_agentpaybill", Pair.of(unmatched, "id,billno,dpcurrency,unmatchamt,entry.id,entry.seq,entry.e_unmatchamt"));
        matchFieldMap.put("list_fca_transupbill", Pair.of(unmatched, "id,billno,currency,unmatchamt,entrys.id,entrys.seq,entrys.e_unmatchamt"));
        matchFieldMap.put("list_fca_transdownbill", Pair.of(unmatched, "id,billno,currency,unmatchamt,entrys.id,entrys.seq,entrys.e_unmatchamt"));
        matchFieldMap.put("list_ifm_transhandlebill", Pair.of(unmatched, "id,billno,currency,unmatchamt"));
        matchFieldMap.put("list_cas_exchangebill", Pair.of(Arrays.asList("buyunmatchamt", "sellunmatchamt"),
                "id,billno,buyingcurrency,sellingcurrency,buyunmatchamt,sellunmatchamt"));
        // Runs after all puts, so every bill key gets an entry. Pay and agent pay bills name their
        // currency dpcurrency and the rest use currency. For exchange bills the first unmatched
        // field, buyunmatchamt, is taken. For example, list_cas_paybill gives [billno, unmatchamt,
        // dpcurrency].
        for (String key : matchFieldMap.keySet()) {
            String currency = "list_cas_paybill".equals(key) || "list_cas_agentpaybill".equals(key) ? "dpcurrency" : "currency";
            billListFieldMap.put(key, Arrays.asList("billno", matchFieldMap.get(key).getLeft().get(0), currency));
        }
    }

    /**
     * 流水方向上单据未匹配金额的查询字段：an exchange's buying side for receipts, selling side for payments; the entry's
     * when entries are picked.
     */
    public static String getRecFlowBizAmtField(String bizBillKey, String field, boolean rec, boolean haveEntryId) {
        // Exchange bills are decided by direction alone, before the entry checks.
        if ("list_cas_exchangebill".equals(bizBillKey)) {
            return rec ? "buyunmatchamt" : "sellunmatchamt";
        }
        if (haveEntryId && "list_cas_agentpaybill".equals(bizBillKey)) {
            return "entry.e_unmatchamt";
        }
        if (haveEntryId && ("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey))) {
            return "entrys.e_unmatchamt";
        }
        // Any other case returns the given field unchanged, for example list_cas_recbill, or an
        // agent pay bill without entries.
        return field;
    }

    /**
     * 业务单据统一结构：a map per bill (per entry when entries are picked) of billid, billentryid (null at bill
     * level), billtype, billno, tracetype (an exchange: buy for receipts, sell for payments), and the extra fields.
     */
    public static List<Map<String, Object>> bizBillToSameDynObj(DynamicObjectCollection bizBills, String bizBillKey, List<String> extraFields,
                                                                 boolean rec, boolean entrySelected) {
        // Drops the five-character list_ prefix, so list_cas_recbill becomes cas_recbill.
        String entity = bizBillKey.substring(5);
        // Entry id field for entry-level keys: agent pay bills use entry.id, all others use
        // entrys.id.
        String entryId = "list_cas_agentpaybill".equals(bizBillKey) ? "entry.id" : "entrys.id";
        // LinkedHashMap keeps the first record of each key and preserves the query's order in the
        // result.
        Map<String, Map<String, Object>> bills = new LinkedHashMap<>();
        for (DynamicObject bizBill : bizBills) {
            // With entries not selected, every record of a bill gets a null entry id and so shares
            // one key.
            Long billEntryId = entrySelected ? bizBill.getLong(entryId) : null;
            // The key joins bill id and entry id, for example "1001,null" at bill level or
            // "1001,55" for an entry. A bill repeated across entry records therefore yields a
            // single bill-level map.
            String key = bizBill.getLong("id") + "," + billEntryId;
            if (bills.containsKey(key)) {
                continue;
            }
            Map<String, Object> bill = new HashMap<>();
            bill.put("billid", bizBill.getLong("id"));
            bill.put("billentryid", billEntryId);
            bill.put("billtype", entity);
            bill.put("billno", bizBill.getString("billno"));
            bill.put("tracetype", "cas_exchangebill".equals(entity) ? (rec ? "buy" : "sell") : "");
            // A null extraFields list adds no fields. Each extra field is copied from the first
            // record of its key.
            for (String field : extraFields == null ? new ArrayList<String>() : extraFields) {
                bill.put(field, bizBill.get(field));
            }
            bills.put(key, bill);
        }
        return new ArrayList<>(bills.values());
    }
}
