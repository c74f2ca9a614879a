// Stand-in for the host platform's type: base-data control (one using org a record, useorg) and exchange rates,
// kept as data in the store (bd_exrate: table, from and to currency, rate, quote type, effective date).
package kd.bos.servicehelper.basedata;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class BaseDataServiceHelper {
    /** The records of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }

    /** Flat rows of the base data that the org may use (the stand-in keeps no use-org control here: all that pass the filter). */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, selectFields, new QFilter[]{filter}, null));
        return rows;
    }

    /** The rate of the table from one currency to another in force on the date: "exchangeRate", "quoteType"; empty if none. */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long destCurrencyId, long exrateTableId, Date date) {
        List<DynamicObject> rates = Store.load("bd_exrate", new QFilter[]{new QFilter("exratetable", "=", exrateTableId),
                new QFilter("orgcur", "=", srcCurrencyId), new QFilter("cur", "=", destCurrencyId), new QFilter("effectdate", "<=", date)});
        Store.order(rates, "effectdate desc");
        Map<String, Object> rate = new HashMap<>();
        if (!rates.isEmpty()) {
            rate.put("exchangeRate", rates.get(0).get("excval"));
            rate.put("quoteType", rates.get(0).get("quotetype"));
        }
        return rate;
    }
}
