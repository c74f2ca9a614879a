// The stand-in's operations, by key: "save" stores the form's data, "refresh" and "close" do what they say, and
// "download" plays the bank interface (not here): a cas_bankstatement for each bank-side record (bei_transdetail)
// of the chosen accounts (else the chosen orgs' accounts) within the dates; its result lists the operated record
// first. Any other key succeeds and does nothing.
package stubs.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

final class Operations {
    private Operations() {
    }

    static OperationResult run(String key, FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        String refused = refusal(key, view, data);
        if (refused != null) {
            OperationResult result = new OperationResult(false);
            result.setMessage(refused);
            return result;
        }
        OperationResult result = new OperationResult(true);
        switch (key) {
            case "save":
                Store.save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "refresh":
                view.refresh();
                break;
            case "close":
                view.close();
                break;
            case "download":
                download(data, result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * An operation the entity's metadata checks ("operations": {key: {"required": field, "message": text}}) is
     * refused, with its message, when none of its bills (the list's selected rows, or the form's bill) fills the field.
     */
    private static String refusal(String key, FormView view, DynamicObject data) {
        String entity = data.getDataEntityType().getName();
        JSONObject operations = Metadata.find(entity) == null ? null : Metadata.form(entity).getJSONObject("operations");
        JSONObject check = operations == null ? null : operations.getJSONObject(key);
        if (check == null) {
            return null;
        }
        List<DynamicObject> bills = new ArrayList<>();
        if (view instanceof ListView) {
            Object[] pks = ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
            bills.addAll(Store.load(entity, new QFilter[]{new QFilter("id", "in", pks)}));
        } else {
            bills.add(data);
        }
        String required = check.getString("required");
        return bills.stream().anyMatch(bill -> bill.get(required) != null && !"".equals(bill.get(required))) ? null : check.getString("message");
    }

    /** The result lists the operated record's pk, then each statement saved; its message is empty. */
    private static void download(DynamicObject data, OperationResult result) {
        result.setMessage("");
        result.getSuccessPkIds().add(data.getPkValue());
        List<Object> accounts = pks(data.getDynamicObjectCollection("accountbank"));
        if (accounts.isEmpty()) {
            QFilter byOrg = new QFilter("org", "in", pks(data.getDynamicObjectCollection("org")));
            Store.load("bd_accountbanks", new QFilter[]{byOrg}).forEach(account -> accounts.add(account.getPkValue()));
        }
        QFilter[] filters = {new QFilter("accountbank", "in", accounts), new QFilter("bizdate", ">=", data.getDate("begindate")),
                new QFilter("bizdate", "<=", data.getDate("enddate"))};
        for (DynamicObject detail : Store.load("bei_transdetail", filters)) {
            DynamicObject statement = new DynamicObject(Metadata.type("cas_bankstatement"));
            DynamicObject account = detail.getDynamicObject("accountbank");
            statement.set("org", account.getDynamicObject("org"));
            statement.set("accountbank", account);
            for (String field : new String[]{"bizdate", "debitamount", "creditamount", "description"}) {
                Object value = detail.get(field);
                statement.set(field, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
            Store.save(statement);
            result.getSuccessPkIds().add(statement.getPkValue());
        }
    }

    private static List<Object> pks(DynamicObjectCollection rows) {
        List<Object> pks = new ArrayList<>();
        rows.forEach(row -> pks.add(row.get("fbasedataid_id")));
        return pks;
    }
}
