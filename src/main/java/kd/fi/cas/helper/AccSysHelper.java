/*
 * Reads an accounting org's base currency and exchange-rate table from bd_accountingsys_base in
 * one query.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计核算体系工具
 */
public class AccSysHelper {

    /**
     * 核算组织的本位币和汇率表, keyed "baseCurrencyID" and "exchangeRateTableID"; empty when the org has no
     * base-currency record.
     */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        // The aliases in the select list are the names read back below and become the keys of the
        // result.
        DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base",
                "basecurrrency.id baseCurrencyID,exratetable.id exchangeRateTableID",
                new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
        Map<String, Long> info = new HashMap<>();
        // With no record the map stays empty, so callers get null from either key.
        if (base != null) {
            info.put("baseCurrencyID", base.getLong("baseCurrencyID"));
            info.put("exchangeRateTableID", base.getLong("exchangeRateTableID"));
        }
        return info;
    }
}
