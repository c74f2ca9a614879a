/*
 * Validates and saves cashier initialization bills from a batch import, then deletes older entry
 * rows that the import replaces. beforeSave groups rows by organization number and loads the
 * matching cas_cashmgtinit bills. It drops rows, logging a failure for each, whose organization
 * has no bill, lacks base settings or is already initialized. save rejects the "new" import type;
 * otherwise it fills missing bank opening organizations, records the imported account keys and the
 * entry ids that existed before saving, and calls the base save. It then deletes pre-existing cash
 * and bank entry rows whose account and currency were imported again.
 */
package kd.fi.cas.formplugin.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.consts.DBRouteConst;

public class CasInitImportOp extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The "importtype" option decides the path in both methods: a "new" import skips
        // validation here but is rejected in save.
        Map<String, Object> option = this.ctx.getOption();
        Object importType = option.get("importtype");
        // 全新导入可以直接跳过数据校验
        if (StringUtils.equals("new", importType.toString())) {
            return;
        }
        // Base validation runs first; the checks below then narrow billdatas further by
        // organization.
        super.beforeSave(billdatas, logger);
        Set<String> orgNumbers = new HashSet<>(billdatas.size());
        // Maps each organization number to the data indexes of its rows; removeData uses these
        // both to remove rows and as the row numbers it logs.
        Map<String, Set<Integer>> indexOrgNumbers = new HashMap<>(16);
        for (ImportBillData billData : billdatas) {
            JSONObject jsonData = billData.getData();
            Map<String,String> org = (Map<String, String>)jsonData.get("org");
            String orgNum = org.get("number");
            orgNumbers.add(orgNum);
            Set<Integer> indexes = indexOrgNumbers.get(orgNum);
            if (indexes == null) {
                indexes = new HashSet<>(16);
                indexOrgNumbers.put(orgNum, indexes);
            }
            indexes.add(billData.getDataIndex());
        }

        // One query loads the bills of every organization in the import instead of querying per
        // row.
        DynamicObject[] casMghtObjects = BusinessDataServiceHelper.load("cas_cashmgtinit",
            "id, org, isfinishinit,standardcurrency, periodtype, startperiod, exratetable",
            new QFilter[] {new QFilter("org.number", "in", orgNumbers)});
        Set<String> initOrgNumbers = new HashSet<>(casMghtObjects.length);
        Set<String> notConfigOrgNumbers = new HashSet<>(16);
        Set<String> finishInitOrgNumbers = new HashSet<>(16);
        for (DynamicObject casMghtObject : casMghtObjects) {
            String orgNum = casMghtObject.getString("org.number");
            initOrgNumbers.add(orgNum);
            // An organization counts as not configured if any one of the four base settings is
            // unset.
            if (casMghtObject.getDynamicObject("standardcurrency") == null
                || casMghtObject.getDynamicObject("periodtype") == null
                || casMghtObject.getDynamicObject("startperiod") == null
                || casMghtObject.getDynamicObject("exratetable") == null) {
                notConfigOrgNumbers.add(orgNum);
            }
            if (casMghtObject.getBoolean("isfinishinit")) {
                finishInitOrgNumbers.add(orgNum);
            }
        }
        // Organizations without a cas_cashmgtinit bill are the imported numbers minus those found,
        // e.g. imported {A, B, C} with bills for A and C leaves {B}.
        Set<String> notExistOrgNumbers = new HashSet<>(orgNumbers.size());
        notExistOrgNumbers.addAll(orgNumbers);
        notExistOrgNumbers.removeAll(initOrgNumbers);

        if (notExistOrgNumbers.size() > 0) {
            String message =
                ResManager.loadKDString("组织编码：“%1$s”不存在。", "CasInitImportOp_0", "fi-cas-formplugin", new Object[] {});
            removeData(notExistOrgNumbers, indexOrgNumbers, billdatas, logger, message);
        }

        // The three checks are independent, so an organization that is both unconfigured and
        // already initialized is logged twice per row, while the second removeIf finds nothing
        // left to remove.
        if (notConfigOrgNumbers.size() > 0) {
            String message =
                ResManager.loadKDString("组织编码：“%1$s”未进行初始设置。", "CasInitImportOp_1", "fi-cas-formplugin", new Object[] {});
            removeData(notConfigOrgNumbers, indexOrgNumbers, billdatas, logger, message);
        }

        if (finishInitOrgNumbers.size() > 0) {
            String message = ResManager.loadKDString("组织编码：“%1$s”已经初始化。", "CasInitImportOp_2", "fi-cas-formplugin",
                new Object[] {});
            removeData(finishInitOrgNumbers, indexOrgNumbers, billdatas, logger, message);
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = this.ctx.getOption();
        Object importType = option.get("importtype");
        // 全新导入
        if (StringUtils.equals("new", importType.toString())) {
            // Every "new" import ends here with this exception, so only the update path reaches
            // the base save.
            String message = ResManager.loadKDString("已存在出纳初始化数据，请勿重复导入。如需继续，请通过更新已有数据方式导入。", "CasInitImportOp_01", "fi-cas-formplugin", new Object[] {});
            throw new KDBizException(message);
        }
        // 补全银行分录的开户组织
        setEntryBankDefaultOpenOrg(rowdatas);
        // orgNumbers and orgAccounts are filled from the imported JSON after the opening
        // organizations are set, so they reflect what is being imported, not what the database
        // holds.
        Set<String> orgNumbers = new HashSet<>(16);
        Map<String,List<String>> orgAccounts = new HashMap<>(16);
        //获取组织、账户的数据
        importAccountsAndOrg(rowdatas, orgNumbers, orgAccounts);
        // Entry ids are recorded before the base save so that, afterwards, entries that already
        // existed can be told apart from those the save created.
        Map<String,Set<Long>> entryIds = new HashMap<>(16);
        //查询保存前已有的现金、银行分录
        preAccounts(orgNumbers, entryIds);
        ApiResult apiResult = super.save(rowdatas, logger);
        // The result data is read as a list of maps, each holding a saved bill's id as a Long
        // under "id".
        List<Map<String, Object>> data = (ArrayList<Map<String, Object>>)apiResult.getData();
        Set<Long> dataIds = new HashSet<>(data.size());
        for (Map<String, Object> dataMap : data) {
            Long id = (Long)dataMap.get("id");
            dataIds.add(id);
        }
        // When nothing was saved, the code neither reloads bills nor deletes rows.
        if (dataIds.size() > 0) {
            // Reloads the saved bills with the full entity type so that entry collections and
            // their account and currency references can be read.
            DynamicObject[] cashMgtInits = BusinessDataServiceHelper.load(dataIds.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_cashmgtinit"));
            Set<Long> removeCashIds = new HashSet<>(16);
            Set<Long> removeBankIds = new HashSet<>(16);
            //对现金、银行分录根据已有信息去重
            dealEntry(cashMgtInits, orgAccounts, entryIds, removeCashIds, removeBankIds);
            //如果有重复账户信息，则删除对应的初始化数据
            deleteAccount(removeCashIds, removeBankIds);
        }
        return apiResult;
    }

    /**
     * Builds, per organization number, the list of imported account keys: "cash_" or "bank_", then
     * the account number, "_" and the currency number, e.g. cash account C01 in CNY gives
     * "cash_C01_CNY". Rows of the same organization append to one list, and duplicates stay in it.
     */
    private void importAccountsAndOrg(List<ImportBillData> rowdatas, Set<String> orgNumbers,
        Map<String,List<String>> orgAccounts) {
        for (ImportBillData rowData : rowdatas) {
            JSONObject jsonData = rowData.getData();
            JSONArray jsonEntryCash = (JSONArray)jsonData.get("entrycash");
            JSONObject jsonOrg = (JSONObject)jsonData.get("org");
            String orgNumber = jsonOrg.getString("number");
            orgNumbers.add(orgNumber);
            List<String> accounts = orgAccounts.get(orgNumber);
            if (accounts == null) {
                accounts = new ArrayList<>(16);
                orgAccounts.put(orgNumber, accounts);
            }
            // 导入的数据实体里面没有分录的id字段，只有分录行中账户的编号+币别。
            if (jsonEntryCash != null) {
                // Each cash entry row must carry cash_accountcash and cash_currency objects that
                // each hold a number field.
                for (int i = 0; i < jsonEntryCash.size(); i++) {
                    JSONObject jsonCash = (JSONObject)jsonEntryCash.get(i);
                    JSONObject jsonCashNumber = (JSONObject)jsonCash.get("cash_accountcash");
                    String cashNumber = jsonCashNumber.getString("number");
                    JSONObject jsonCurrency = (JSONObject)jsonCash.get("cash_currency");
                    String currencyNumber = jsonCurrency.getString("number");
                    String value = "cash_" + cashNumber + "_" + currencyNumber;
                    accounts.add(value);
                }
            }
            JSONArray jsonEntryBank = (JSONArray)jsonData.get("entrybank");
            if (jsonEntryBank != null) {
                for (int i = 0; i < jsonEntryBank.size(); i++) {
                    JSONObject jsonBank = (JSONObject)jsonEntryBank.get(i);
                    JSONObject jsonBankNumber = (JSONObject)jsonBank.get("bank_accountbank");
                    // Bank accounts are identified by bankaccountnumber rather than number,
                    // matching the key that dealEntry builds from the saved entry.
                    String bankNumber = jsonBankNumber.getString("bankaccountnumber");
                    JSONObject jsonCurrency = (JSONObject)jsonBank.get("bank_currency");
                    String currencyNumber = jsonCurrency.getString("number");
                    String value = "bank_" + bankNumber + "_" + currencyNumber;
                    accounts.add(value);
                }
            }
        }
    }

    /**
     * Loads every cas_cashmgtinit bill of the imported organizations and gathers entry primary
     * keys into two sets stored under "cash" and "bank"; ids from all organizations share these
     * sets.
     */
    private void preAccounts(Set<String> orgNumbers, Map<String,Set<Long>> entryIds) {
        DynamicObject[] cashmgtinits = BusinessDataServiceHelper.load("cas_cashmgtinit",
            "id,orgentrycash,  entrycash.cash_accountcash, entrycash.cash_currency,entrybank,  entrybank.bank_accountbank, entrybank.bank_currency", new QFilter[] {new QFilter("org.number", "in", orgNumbers)});
        // Both keys are created up front so dealEntry can read them even when no bill existed
        // before the save.
        entryIds.put("cash", new HashSet<Long>());
        entryIds.put("bank", new HashSet<Long>());
        for (DynamicObject cashmgtinit : cashmgtinits) {
            DynamicObjectCollection cashObjectColl = cashmgtinit.getDynamicObjectCollection("entrycash");
            for (DynamicObject cashObject : cashObjectColl) {
                entryIds.get("cash").add((Long)cashObject.getPkValue());
            }
            DynamicObjectCollection bankObjectColl = cashmgtinit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bankObject : bankObjectColl) {
                entryIds.get("bank").add((Long)bankObject.getPkValue());
            }
        }
    }

    /**
     * An entry of a saved bill is marked only when its id existed before the save and its key,
     * built as in importAccountsAndOrg, is among that organization's imported keys; entries the
     * save created are kept. Marked entries are removed from the loaded collections, and their ids
     * are collected for deleteAccount.
     */
    private void dealEntry(DynamicObject[] cashMgtInits, Map<String,List<String>> orgAccounts,
        Map<String,Set<Long>> entryIds, Set<Long> removeCashIds, Set<Long> removeBankIds) {
        for (DynamicObject cashmgtinit : cashMgtInits) {
            DynamicObject org = cashmgtinit.getDynamicObject("org");
            String orgNumber = org.getString("number");
            List<String> accountModels = orgAccounts.get(orgNumber);
            Set<DynamicObject> removeCash = new HashSet<>(16);
            Set<DynamicObject> removeBank = new HashSet<>(16);
            DynamicObjectCollection cashObjectColl = cashmgtinit.getDynamicObjectCollection("entrycash");
            for (DynamicObject cashObject : cashObjectColl) {
                DynamicObject cashNumberObject = cashObject.getDynamicObject("cash_accountcash");
                String cashNumber = cashNumberObject.getString("number");
                DynamicObject cashCurrencyObject = cashObject.getDynamicObject("cash_currency");
                String cashCurrency = cashCurrencyObject.getString("number");
                Long entryId = (Long)cashObject.getPkValue();
                String value = "cash_" + cashNumber + "_" + cashCurrency;
                Set<Long> cashEntry = entryIds.get("cash");
                if (cashEntry.contains(entryId) && accountModels.contains(value)) {
                    removeCash.add(cashObject);
                    removeCashIds.add(entryId);
                }
            }
            // Marked entries are gathered during the loop and removed together afterwards, so the
            // collection does not change while it is being iterated.
            cashObjectColl.removeAll(removeCash);
            DynamicObjectCollection bankObjectColl = cashmgtinit.getDynamicObjectCollection("entrybank");
            for (DynamicObject bankObject : bankObjectColl) {
                DynamicObject bankNumberObject = bankObject.getDynamicObject("bank_accountbank");
                String bankNumber = bankNumberObject.getString("bankaccountnumber");
                DynamicObject bankCurrencyObject = bankObject.getDynamicObject("bank_currency");
                String bankCurrency = bankCurrencyObject.getString("number");
                Long entryId = (Long)bankObject.getPkValue();
                String value = "bank_" + bankNumber + "_" + bankCurrency;
                Set<Long> bankEntry = entryIds.get("bank");
                if (bankEntry.contains(entryId) && accountModels.contains(value)) {
                    removeBank.add(bankObject);
                    removeBankIds.add(entryId);
                }
            }
            bankObjectColl.removeAll(removeBank);
        }
    }

    /**
     * Each id becomes one parameter row of a batched delete keyed on fentryid; an empty set skips
     * its statement entirely.
     */
    private void deleteAccount(Set<Long> removeCashIds, Set<Long> removeBankIds) {
        if (!removeCashIds.isEmpty()) {
            List<Object[]> paramsList =
                removeCashIds.stream().map(removeId -> new Object[] {removeId}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.cas,
                "delete from T_CAS_CashMgtInitCash where fentryid = ?", paramsList);
        }

        if (!removeBankIds.isEmpty()) {
            List<Object[]> paramsList =
                removeBankIds.stream().map(removeId -> new Object[] {removeId}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.cas,
                "delete from T_CAS_CashMgtInitBank where fentryid = ?", paramsList);
        }
    }

    private void removeData(Set<String> data, Map<String, Set<Integer>> indexOrgNumbers,
        List<ImportBillData> billdatas, ImportLogger logger, String message) {
        // The %1$s placeholder in the message is filled with the organization number, and one
        // failure is logged for each affected row index.
        for (String num : data) {
            Set<Integer> indexes = indexOrgNumbers.get(num);
            // The rows are removed by their data index, not by list position, since positions shift
            // after each removal.
            billdatas.removeIf(d -> indexes.contains(d.getDataIndex()));
            for (Integer row : indexes) {
                logger.log(row, String.format(message, num)).fail();
            }
        }
    }

    /**
     * For each bank entry row with no bank_openorg, finds the bank account in bd_accountbanks by
     * the field its importprop names, and writes back the account's opening organization as an id
     * reference. Rows that already have an opening organization, lack an account or match no
     * account are left unchanged. One query runs for each row that is looked up.
     */
    private void setEntryBankDefaultOpenOrg(List<ImportBillData> rowdatas) {
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();
            JSONArray entryBankList = data.getJSONArray("entrybank");
            if (CollectionUtils.isEmpty(entryBankList)) {
                continue;
            }
            for (Object entryBankObj : entryBankList) {
                JSONObject entryBank = (JSONObject)entryBankObj;
                if (entryBank.get("bank_openorg") != null) {
                    continue;
                }
                Object accountBankObj = entryBank.get("bank_accountbank");
                if (accountBankObj == null) {
                    continue;
                }
                JSONObject accountBank = (JSONObject)accountBankObj;
                String importprop = accountBank.getString("importprop");
                // importprop names the field the import used to identify the account, and the
                // value sits under that same name, e.g. importprop "number" with number "622"
                // filters on number = "622".
                QFilter filter = new QFilter(importprop, "=", accountBank.get(importprop));
                DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "openorg", filter.toArray());
                if (account == null) {
                    continue;
                }
                JSONObject openOrg = new JSONObject();
                // The reference is written in the importprop form the import reads, here selecting
                // the organization by id.
                openOrg.put("importprop", "id");
                openOrg.put("id", account.getLong("openorg"));
                entryBank.put("bank_openorg", openOrg);
            }
        }
    }

}
