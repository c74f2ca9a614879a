// The stand-in's services of other applications, by "cloud/app/service.method", each doing its work on the store:
// - tmc/ifm/queryBankReceiptService.getBankReceipts(ids, isPay): the numbers of the bank receipts
//   (ifm_bankreceipt) of those bills on that side;
// - tmc/fbp/eBankFetchValueHelper.exportData(json request): the template's (fbd_export_template) columns of each
//   bill; a bill lacking a column's value fails;
// - tmc/bei/AutoMatchHelperService.excute(matches, way, -, -, bill ids to confirm): a match record per flow and bill.
package stubs.host;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Services {
    private Services() {
    }

    public static Object invoke(String service, Object[] args) {
        switch (service) {
            case "tmc/ifm/queryBankReceiptService.getBankReceipts":
                return bankReceipts((Collection<?>) args[0], (Boolean) args[1]);
            case "tmc/fbp/eBankFetchValueHelper.exportData":
                return exportData(JSON.parseObject((String) args[0]));
            case "tmc/bei/AutoMatchHelperService.excute":
                match((List<?>) args[0], (String) args[1], (Collection<?>) args[4]);
                return null;
            default:
                throw new UnsupportedOperationException("no service " + service);
        }
    }

    /**
     * The bank's matching of flows with bills: a bei_intelrec / bei_intelpay record (the param's entity) per match
     * param, read through its getters; those of the bills to confirm are marked confirmed.
     */
    private static void match(List<?> params, String way, Collection<?> confirmBillIds) {
        for (Object param : params) {
            JSONObject match = (JSONObject) JSON.toJSON(param);
            DynamicObject record = new DynamicObject(Metadata.type(match.getString("dataEntityType")));
            for (String field : new String[]{"detailId", "detailNo", "billType", "billId", "billEntryId", "billNo", "currencyId", "amount",
                    "traceType", "bankCheckFlag", "bizDate", "opNumber", "direction"}) {
                record.set(field.toLowerCase(), "bizDate".equals(field) ? match.getDate(field) : match.get(field));
            }
            record.set("way", way);
            record.set("confirmed", confirmBillIds != null && confirmBillIds.contains(match.getLong("billId")));
            Store.save(record);
        }
    }

    private static Set<String> bankReceipts(Collection<?> billIds, boolean isPay) {
        Set<String> numbers = new LinkedHashSet<>();
        Store.load("ifm_bankreceipt", new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("ispay", "=", isPay)})
                .forEach(receipt -> numbers.add(receipt.getString("receiptno")));
        return numbers;
    }

    private static String exportData(JSONObject request) {
        DynamicObject template = Store.loadSingle("fbd_export_template", request.getLong("templateId"));
        JSONObject body = new JSONObject(true);
        JSONObject failures = new JSONObject(true);
        for (DynamicObject bill : Store.load(request.getString("billNo"), new QFilter[]{new QFilter("id", "in", request.getJSONArray("idSet"))})) {
            JSONObject details = new JSONObject(true);
            for (DynamicObject column : template.getDynamicObjectCollection("columns")) {
                Object value = bill.get(column.getString("fieldkey"));
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).get("number");
                }
                if (value == null || "".equals(value.toString())) {
                    failures.put(bill.getPkValue().toString(), column.getString("title") + " is empty");
                    details = null;
                    break;
                }
                JSONObject detail = new JSONObject();
                detail.put("name", column.getString("title"));
                detail.put("value", value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
                details.put(column.getString("fieldkey"), detail);
            }
            if (details != null) {
                body.put(bill.getPkValue().toString(), details);
            }
        }
        JSONObject response = new JSONObject();
        response.put("header", new JSONObject().fluentPut("exportType", template.getString("exporttype")));
        response.put("body", new JSONObject().fluentPut("details", new JSONObject().fluentPut("body", body)).fluentPut("failureDatas", failures));
        return response.toJSONString();
    }
}
