/*
 * Builds the account lookups and batch-table reads used by the cashier initialization import.
 * getAccountCash and getAccountBank load an organization's non-closed cash or bank accounts into
 * maps keyed by account id text joined to currency id text. getCashImportData and
 * getBankImportData read one batch from T_CAS_CashMgtInitCash or T_CAS_CashMgtInitBank through
 * DB.query. They keep only rows whose account and currency form a key in those maps, and add the
 * account's number and name to each kept row. The two delete methods clear one batch's rows from
 * the same tables.
 */
package kd.fi.cas.formplugin.init;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 出纳初始化的获取数据方法
 */
public class CasInitHelper {
    /**
     * 现金账户字段
     */
    private static final String CASH_ACCOUNT_SELECTOR = "id,number,name,currency,defaultcurrency";

    /**
     * 银行账户字段
     */
    private static final String BANK_ACCOUNT_SELECTOR = "id,bankaccountnumber,name,currency,defaultcurrency";

    /**
     * 获取现金账户，键为账户主键+币别主键
     */
    public static Map<String, Map<String, Object>> getAccountCash(DynamicObject org) {
        // Returned empty, never null, when the organization is missing, so getCashImportData can
        // look up keys without a null check.
        Map<String, Map<String, Object>> cashNumberMap = new HashMap<String, Map<String, Object>>();
        if (CasHelper.isEmpty(org)) {
            return cashNumberMap;
        }
        long orgId = org.getLong("id");
        // 获取当前使用组织下的现金账户，排除已关闭账户
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("closestatus", "!=", "1")};
        // Only the selector fields are loaded; the loop below reads number, name and the currency
        // multi-select rows.
        DynamicObject[] cashAccounts = BusinessDataServiceHelper.load("cas_accountcash",
                CASH_ACCOUNT_SELECTOR, filters);
        if (!CasHelper.isEmpty(cashAccounts)) {
            Map<String, Object> cashMap;
            for (DynamicObject cash : cashAccounts) {
                // One map per account, and that same map is stored under every currency key of the
                // account, so its "currency" value ends up as the primary key of the last currency
                // row iterated.
                cashMap = new HashMap<String, Object>();
                cashMap.put("number", cash.getString("number"));
                cashMap.put("name", cash.getString("name"));
                DynamicObjectCollection currencyList =
                        cash.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    // This is the currency row's own primary key, not the currency base data id
                    // used in the key below.
                    cashMap.put("currency", currency.getPkValue());
                    DynamicObject curr = currency.getDynamicObject("fbasedataid");
                    // Currency rows without base data add no key, so an account with no valid
                    // currency rows does not appear in the result.
                    if (CasHelper.isEmpty(curr)) {
                        continue;
                    }
                    // The key is plain string concatenation with no separator, e.g. account 1001
                    // with currency 7 gives "10017"; getCashImportData rebuilds it the same way
                    // from faccountcashid and fcurrencyid.
                    cashNumberMap.put(cash.getPkValue() + String.valueOf(curr.getPkValue()), cashMap);
                }
            }
        }
        return cashNumberMap;
    }

    /**
     * 获取银行账户，键为账户主键+币别主键
     */
    public static Map<String, Map<String, Object>> getAccountBank(DynamicObject org) {
        // Same construction as getAccountCash, but for bank accounts: it filters on the company
        // field and the closed-status enum value, and takes the number from bankaccountnumber.
        Map<String, Map<String, Object>> bankNumberMap = new HashMap<String, Map<String, Object>>();
        if (CasHelper.isEmpty(org)) {
            return bankNumberMap;
        }
        long orgId = org.getLong("id");
        // 获取当前使用组织下的银行账户，排除已关闭账户
        QFilter[] filters = new QFilter[] {new QFilter("company", "=", orgId),
                new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue())};
        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks",
                BANK_ACCOUNT_SELECTOR, filters);
        if (!CasHelper.isEmpty(bankAccounts)) {
            Map<String, Object> bankMap;
            for (DynamicObject bank : bankAccounts) {
                bankMap = new HashMap<String, Object>();
                bankMap.put("number", bank.getString("bankaccountnumber"));
                bankMap.put("name", bank.getString("name"));
                DynamicObjectCollection currencyList =
                        bank.getDynamicObjectCollection("currency");
                for (DynamicObject currency : currencyList) {
                    bankMap.put("currency", currency.getPkValue());
                    DynamicObject curr = currency.getDynamicObject("fbasedataid");
                    if (CasHelper.isEmpty(curr)) {
                        continue;
                    }
                    // Key example: bank account 2005 with currency 7 gives "20057", which
                    // getBankImportData matches against faccountbankid plus fcurrencyid.
                    bankNumberMap.put(bank.getPkValue() + String.valueOf(curr.getPkValue()), bankMap);
                }
            }
        }
        return bankNumberMap;
    }

    /**
     * 按批次号删除现金初始化临时数据
     */
    public static void casInitDeleteCash(String batchNo) {
        // An empty batch number skips the delete, so no statement runs without a batch filter.
        if (!CasHelper.isEmpty(batchNo)) {
            DB.execute(DBRouteConst.cas,
                    "delete from T_CAS_CashMgtInitCash where fbatchno=? ",
                    new Object[] {batchNo});
        }
    }

    /**
     * 按批次号删除银行初始化临时数据
     */
    public static void casInitDeleteBank(String batchNo) {
        // Same guard as casInitDeleteCash, applied to the bank table.
        if (!CasHelper.isEmpty(batchNo)) {
            DB.execute(DBRouteConst.cas,
                    "delete from T_CAS_CashMgtInitBank where fbatchno=? ",
                    new Object[] {batchNo});
        }
    }

    /**
     * 根据批次号查询出此次导入的临时表数据并且与账户匹配
     * 
     * @param org 通过界面获取组织
     * @param batchNo 批次号
     * @return 查询到的匹配结果
     */
    public static List<Map<String, Object>> getCashImportData(DynamicObject org, String batchNo) {
        // The account map is built before the query so the handler can drop rows whose account is
        // closed, belongs to another organization or lacks that currency; with an empty org every
        // row is dropped and an empty list is returned.
        final Map<String, Map<String, Object>> accountCash = CasInitHelper.getAccountCash(org);
        final List<Map<String, Object>> rsList = new ArrayList<>();
        return DB.query(DBRouteConst.cas,
                        "select fid,faccountcashid,fcurrencyid,fyeardebit,fyearcredit,fbalance"
                                + " from T_CAS_CashMgtInitCash where fbatchno= ?",
                        new Object[] {batchNo},
                        new ResultSetHandler<List<Map<String, Object>>>() {
                            @Override
                            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                                Map<String, Object> map = null;
                                while (rs.next()) {
                                    map = new HashMap<String, Object>();
                                    // Under JDBC, getLong yields 0 for a SQL NULL, which gives a
                                    // key such as "07" that no account id produces.
                                    Long cashId = rs.getLong("faccountcashid");
                                    String key = cashId + String.valueOf(rs.getObject("fcurrencyid"));
                                    // Unmatched rows are skipped without any log, so the returned
                                    // list can be shorter than the batch.
                                    if (CasHelper.isEmpty(accountCash.get(key))) {
                                        continue;
                                    }
                                    Map<String, Object> cashImp = accountCash.get(key);
                                    map.put("faccountcashid", cashId);
                                    map.put("fbalance", rs.getObject("fbalance"));
                                    map.put("number", cashImp.get("number"));
                                    // The currency comes from the imported row; the account map
                                    // supplies only the number and name.
                                    map.put("currency", rs.getObject("fcurrencyid"));
                                    // 年初借方
                                    map.put("fyeardebit", rs.getObject("fyeardebit"));
                                    // 年初贷方
                                    map.put("fyearcredit", rs.getObject("fyearcredit"));
                                    map.put("name", cashImp.get("name"));
                                    rsList.add(map);
                                }
                                return rsList;
                            }
                        });
    }

    /**
     * 根据批次号查询出此次导入的临时表数据（银行）并且与账户匹配
     */
    public static List<Map<String, Object>> getBankImportData(DynamicObject org, String batchNo) {
        // Same matching as getCashImportData, against the bank account map; rows without a
        // matching account id and currency key are dropped.
        final Map<String, Map<String, Object>> accountBank = CasInitHelper.getAccountBank(org);
        final List<Map<String, Object>> rsList = new ArrayList<>();
        return DB.query(DBRouteConst.cas,
                "select fid,faccountbankid,fcurrencyid,fjournaldebit,"
                        + "fjournalcredit,fjournalbalance,"
                        + "fstatementdebit,fstatementcredit,fstatementbalance,"
                        + "fequal from T_CAS_CashMgtInitBank"
                        + " where fbatchno= ?",
                new Object[] {batchNo},
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        Map<String, Object> map = null;
                        while (rs.next()) {
                            map = new HashMap<String, Object>();
                            Long bankId = rs.getLong("faccountbankid");
                            String key = bankId + String.valueOf(rs.getObject("fcurrencyid"));
                            if (CasHelper.isEmpty(accountBank.get(key))) {
                                continue;
                            }
                            Map<String, Object> bankImp = accountBank.get(key);
                            // The bank account id goes under the key "faccountcashid", the same
                            // key the cash rows use, so both lists expose the account id under one
                            // name.
                            map.put("faccountcashid", bankId);
                            map.put("number", bankImp.get("number"));
                            map.put("name", bankImp.get("name"));
                            map.put("currency", rs.getObject("fcurrencyid"));
                            // 日记账期初借方
                            map.put("journaldebit", rs.getObject("fjournaldebit"));
                            // 日记账期初贷方
                            map.put("journalcredit", rs.getObject("fjournalcredit"));
                            // 日记账期初余额
                            map.put("journalbalance", rs.getObject("fjournalbalance"));
                            // 银行对账单期初借方
                            map.put("statementdebit", rs.getObject("fstatementdebit"));
                            // 银行对账单期初贷方
                            map.put("statementcredit", rs.getObject("fstatementcredit"));
                            // 银行对账单期初余额
                            map.put("statementbalance", rs.getObject("fstatementbalance"));
                            // 银企对账平衡
                            map.put("equal", rs.getObject("fequal"));
                            // Rows keep the query's result order; no sorting is applied.
                            rsList.add(map);
                        }
                        return rsList;
                    }
                });
    }
}
