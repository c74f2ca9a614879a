// The stand-in's operations, by key: "save" stores the form's data, "refresh" and "close" do what they say, and
// "download" plays the bank interface (not here): a cas_bankstatement for each bank-side record (bei_transdetail)
// of the chosen accounts (else the chosen orgs' accounts) within the dates. Any other key succeeds and does nothing.
package stubs.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

final class Operations {
    private Operations() {
    }

    static OperationResult run(String key, FormView view) {
        OperationResult result = new OperationResult(true);
        DynamicObject data = view.getModel().getDataEntity();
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

    private static void download(DynamicObject data, OperationResult result) {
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
