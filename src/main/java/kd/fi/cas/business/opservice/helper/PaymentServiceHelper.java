/*
 * Loads data that payment bills refer to, in batches. getNeedQueryIds groups the ids to load by
 * payee kind and payee account, addIds merges ids into the named sets, and queryDatas loads one
 * entity keyed by a chosen field. queryMultiFilterBanks loads bank accounts whose number matches a
 * bill's payee bank number and keys them by owner org and number.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单服务工具
 */
public class PaymentServiceHelper {

    /**
     * 按键值取记录：the records whose key field is one of the ids, by that key; no ids give none.
     */
    public static Map<Object, DynamicObject> queryDatas(String entityName, String fields, String keyField, Set<Long> ids) {
        Map<Object, DynamicObject> records = new HashMap<>();
        // Returns an empty map without querying when the set is null or empty.
        if (ids == null || ids.isEmpty()) {
            return records;
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{new QFilter(keyField, "in", ids)})) {
            Object key = record.get(keyField);
            // A reference key becomes its primary key, so callers look up by id; if records share
            // a key, the last one loaded replaces the earlier ones.
            records.put(key instanceof DynamicObject ? ((DynamicObject) key).getPkValue() : key, record);
        }
        return records;
    }

    /**
     * 需查询的id：the bills' payees by kind (key_Supplier, key_Customer, key_allpayee for orgs) and payee accounts
     * (key_payeeAcctbank).
     */
    public static Map<String, Set<Long>> getNeedQueryIds(DynamicObject[] payBills, Object option, boolean includePayee) {
        Map<String, Set<Long>> ids = new HashMap<>();
        for (DynamicObject bill : payBills) {
            // The payee is read as a long whatever the payee type; the type then decides which
            // set, if any, gets it.
            long payee = bill.getLong("payee");
            String payeeType = bill.getString("payeetype");
            // Only supplier, customer and company payees are collected; employee and other payees
            // add no payee id.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
                addIds(ids, singleton(payee), "key_Supplier");
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                addIds(ids, singleton(payee), "key_Customer");
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                addIds(ids, singleton(payee), "key_allpayee");
            }
            // The payee account is collected on its own, whether or not the payee type matched.
            if (EmptyUtil.isNotEmpty(bill.getLong("payeeacctbank"))) {
                addIds(ids, singleton(bill.getLong("payeeacctbank")), "key_payeeAcctbank");
            }
        }
        return ids;
    }

    public static void addIds(Map<String, Set<Long>> ids, Set<Long> added, String key) {
        // Creates the set the first time a key is used, and the set then removes duplicate ids
        // across bills.
        ids.computeIfAbsent(key, k -> new HashSet<>()).addAll(added);
    }

    /**
     * 按账号取账户：the accounts numbered as a bill's payee account number, by "<owner org id>!<number>".
     */
    public static Map<String, DynamicObject> queryMultiFilterBanks(DynamicObject[] payBills, Map<Object, DynamicObject> foundAccounts,
            Object option, boolean includePayee) {
        // Collects the distinct non-empty payee bank numbers; with none, no query is made.
        Set<String> numbers = Arrays.stream(payBills).map(bill -> bill.getString("payeebanknum")).filter(EmptyUtil::isNotEmpty)
                .collect(Collectors.toSet());
        Map<String, DynamicObject> accounts = new HashMap<>();
        if (numbers.isEmpty()) {
            return accounts;
        }
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountbanks", "id,org,bankaccountnumber,openorg,bank",
                new QFilter[]{new QFilter("bankaccountnumber", "in", numbers)})) {
            // The key is the owner org id, "!" and the number, for example "100!123"; two accounts
            // with the same org and number keep only the last one loaded.
            accounts.put(account.getLong("org") + "!" + account.getString("bankaccountnumber"), account);
        }
        return accounts;
    }

    private static Set<Long> singleton(long id) {
        Set<Long> set = new HashSet<>();
        set.add(id);
        return set;
    }
}
