/*
 * Drives the cross-border fields of a payment bill form. At listener registration it attaches
 * pre-selection filters to four lookup fields, and on value changes it clears or refills the
 * fields that depend on them. The payer bank is the hub: changing it resets the transaction kind,
 * cross-border category and pay country, copies the bank's country, and, when the cross-pay flag
 * is set, loads a default cross-border category for the bank's category. The transaction-kind
 * lookup and the import resolution both narrow candidates by bank category and by the receive or
 * pay currency, and the fee account bank and fee currency are tied so the currency stays one the
 * account holds.
 */
package kd.fi.cas.formplugin.pay;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;

/**
 * @Description 跨境付款类单据
 */
public class PayBillCrossPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lookup filters are attached once here, before any F7 opens. The listeners read the
        // current model values each time they fire, so later field changes need no
        // re-registration.
        this.initF7();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change-set entry is examined, so for a multi-row change only the first
        // row's values decide the reaction.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        // This is a reference comparison: identical objects, including two nulls, skip all
        // handling below.
        if (newValue == oldValue) return;
        switch (key) {
            case "payerbank":
                this.payerBankChanged(newValue);
                break;
            case "feeactbank":
                this.feeActBankF7Changed(newValue);
                break;
            case "paycountry":
            case "reccountry":
                this.countryChanged(newValue);
                break;
            // Transaction kinds are filtered by both currencies, so a currency change drops the
            // chosen kind instead of keeping one that may no longer match.
            case "currency":
            case "dpcurrency":
                //清空交易种类
                this.setValue("transtype", null);
                break;
            // Toggling the flag re-derives the default category from the current payer bank;
            // defaultCrossTranType returns without change when the flag ends up off.
            case "iscrosspay":
                //付款银行
                this.defaultCrossTranType(getDynamicObject("payerbank"));
                break;
            case "proxybebank":
                this.proxyBeBankChanged(newValue);
                break;
        }
    }

    /**
     * @Description //国家改变
     *
     */
    private void countryChanged(Object newValue) {
        // Either country change re-enables the cross-pay flag, even when the country is cleared.
        this.getView().setEnable(true, "iscrosspay");
        if (newValue == null) return;
        DynamicObject country = (DynamicObject) newValue;
    }

    /**
     * @Description //付款银行改变
     *
     */
    private void payerBankChanged(Object newValue) {
        // Dependent fields are cleared first, so a cleared bank leaves no stale category, kind or
        // country behind.
        this.setValue("crosstrantype", null);
        this.setValue("transtype", null);
        this.setValue("paycountry", null);
        //带到国家
        if (newValue == null) return;
        DynamicObject payerBank = (DynamicObject) newValue;
        // The pay country comes from the bank's own country field, which may itself be null.
        this.setValue("paycountry", payerBank.getDynamicObject("country"));
        //默认跨境交易类别
        this.defaultCrossTranType(payerBank);
    }

    /**
     * @Description //中介行改变
     *
     */
    private void proxyBeBankChanged(Object newValue) {
        //中介行
        if (newValue == null) {
            // Clearing the intermediary bank wipes the four fields derived from it.
            this.setValue("proxybebankname", null);
            this.setValue("proxybebanksc", null);
            this.setValue("proxybebankad", null);
            this.setValue("proxybebankcountry", null);
            return;
        }
        DynamicObject proxyBeBank = (DynamicObject) newValue;
        // The visibility map is read from the page cache as JSON under proxyBeBankFieldVisible;
        // when that entry is absent or empty, an empty map is passed instead.
        String proxyBeBankFieldVis = this.getPageCache().get("proxyBeBankFieldVisible");
        Map<String, Boolean> proxyBeBankFieldVisibleM;
        if (CasHelper.isNotEmpty(proxyBeBankFieldVis)) {
            proxyBeBankFieldVisibleM = SerializationUtils.fromJsonString(proxyBeBankFieldVis, Map.class);
        } else {
            proxyBeBankFieldVisibleM = new HashMap<>();
        }
        // The helper fills the bank details into the model from the bank's primary key, using the
        // visibility map and the flag true.
        PaymentBillPluginHelper.fillBeBankInfo(proxyBeBank.getPkValue(), proxyBeBankFieldVisibleM, this.getModel(), true);
    }

    /**
     * @Description 默认跨境交易类别
     *
     */
    private void defaultCrossTranType(DynamicObject payerBank) {
        //启用跨境交易单据
        Boolean isCrossPay = (Boolean) this.getValue("iscrosspay");
        if (!isCrossPay) return;
        //付款银行不能为空
        if (payerBank == null) return;
        DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
        if (bankCate == null) return;
        // Selects categories that are enabled, marked default and bound to the payer bank's
        // category. With several matches the first returned wins; with none the field keeps its
        // current value.
        QFilter eFilter = new QFilter("enable", QCP.equals, "1");
        QFilter dFilter = new QFilter("isdefault", QCP.equals, "1");
        QFilter bcFilter = new QFilter("bankcate", QCP.equals, bankCate.getPkValue());
        DynamicObject[] crosstrantypes = BusinessDataServiceHelper.load("bei_crosstrantype", "id", new QFilter[]{eFilter, dFilter, bcFilter});
        if (crosstrantypes != null && crosstrantypes.length > 0) {
            this.setValue("crosstrantype", crosstrantypes[0].getPkValue());
        }
    }

    /**
     * @Description 费用账户银行改变
     *
     */
    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        // A cleared fee bank leaves the fee currency and its enabled state untouched.
        if (feeActBank == null) return;
        //校验费用币种
        Boolean iscrosspay = (Boolean) this.getValue("iscrosspay");
        // For cross-border bills the chosen fee currency must be held by the fee bank account;
        // otherwise it is replaced with the account's default currency. For example, fee currency
        // X on an account holding only Y, with default Y, becomes Y.
        if (iscrosspay) {
            DynamicObject feeCurrency = this.getDynamicObject("feecurrency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", feeActBank.getPkValue(), feeCurrency);
            if (!containCurrency) {
                Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");
                this.setValue("feecurrency", defaultCurrencyId);
            }
        }
        // The fee currency is editable only for multi-currency accounts, whether or not the bill
        // is cross-border.
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        //币种是否可填
        this.getView().setEnable(isCurrencyEditable, "feecurrency");
    }

    /**
     * @Description 初始化F7
     *
     */
    private void initF7() {
        // 交易种类
        this.fillTransType();
        //跨境交易类别
        this.fillCrossTranType();
        //费用币种
        this.fillFeeCurrency();
        //扣款银行
        this.fillFeeActBank();
    }

    /**
     * @Description 扣款银行
     *
     */
    private void fillFeeActBank() {
        BasedataEdit feeActBank = getControl("feeactbank");
        feeActBank.addBeforeF7SelectListener(evt -> {

            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Org isolation is turned off here; the filters set below restrict the list by the
            // payer org instead.
            showParameter.setIsolationOrg(false);

            DynamicObject org = this.getDynamicObject("org");
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人", "PayBillCrossPlugin_2", "fi-cas-formplugin"));
                return;
            }
            // A null primary key maps to org id 0.
            long orgID = org.getPkValue() == null ? 0 : Long.parseLong(org.getPkValue().toString());
            QFilter accountAuthAssignFilter = AccountBankHelper.getAccountBankFilterByOrg(orgID);
            // Replaces the list's filters with the org's authorized-account filter plus the usable
            // filter.
            List<QFilter> listQ = new ArrayList<>(2);
            listQ.add(accountAuthAssignFilter);
            listQ.add(AccountBankHelper.getUsableFilter());
            showParameter.getListFilterParameter().setQFilters(listQ);

        });
    }

    /**
     * @Description 费用币种
     *
     */
    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = getControl("feecurrency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The list is always limited to enabled currencies. When a fee bank is set it is also
            // limited to that account's currencies, so with no fee bank any enabled currency may
            // be picked.
            QFilter qFilter = new QFilter("enable", QCP.equals, "1");
            DynamicObject feeActBank = (DynamicObject) this.getModel().getValue("feeactbank");
            if (feeActBank != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks((Long) feeActBank.getPkValue());
                qFilter = qFilter.and(new QFilter("id", QCP.in, currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * @Description 跨境交易类别
     *
     */
    private void fillCrossTranType() {
        BasedataEdit crosstrantypeF7 = this.getControl("crosstrantype");
        crosstrantypeF7.addBeforeF7SelectListener(evt -> {
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款银行。", "PayBillCrossPlugin_0", "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate != null) {
                // Lists categories bound to the payer bank's category, without the enabled or
                // default conditions used when defaulting. If the bank has no category, or no
                // category is bound to it, no filter is added and the full list shows.
                DynamicObjectCollection tyList = QueryServiceHelper.query("queryTranType", "bei_crosstrantype", "id", new QFilter[]{new QFilter("bankcate", QCP.equals, bankCate.getPkValue())}, null);
                if (tyList != null && tyList.size() > 0) {
                    List<Long> tyIds = tyList.stream().map(o -> (Long) o.getLong("id")).collect(Collectors.toList());
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qFilter = new QFilter("id", QCP.in, tyIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            }
        });
    }

    /**
     * @Description 交易种类
     *
     */
    private void fillTransType() {
        //交易种类
        BasedataEdit transtypeF7 = this.getControl("transtype");
        transtypeF7.addBeforeF7SelectListener(evt -> {
            // Payer bank, receive currency and pay currency must all be set before the lookup
            // opens; the first missing one cancels it with its own tip.
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            if (payerBank == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款银行。", "PayBillCrossPlugin_0", "fi-cas-formplugin"));
                return;
            }
            DynamicObject currency = this.getDynamicObject("currency");
            if (currency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择收款币种。", "PayBillCrossPlugin_3", "fi-cas-formplugin"));
                return;
            }

            DynamicObject dpCurrency = this.getDynamicObject("dpcurrency");
            if (dpCurrency == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款币种。", "PayBillCrossPlugin_4", "fi-cas-formplugin"));
                return;
            }

            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            // Bank category id 0 stands for no category and turns off the bank-category test
            // below.
            Long bankCateId = 0L;
            if (bankCate != null) {
                bankCateId = (Long) bankCate.getPkValue();
            }
            Long currencyId = (Long) currency.getPkValue();
            Long dpCurrencyId = (Long) dpCurrency.getPkValue();

            //获取交易种类
            QFilter eFilter = new QFilter("enable", QCP.equals, "1");
            Set<Long> pks = new HashSet<>();
            // Loads every enabled transaction kind and filters it in memory, since the match runs
            // over the multi-valued bank category and currency fields.
            DynamicObject[] transtypes = BusinessDataServiceHelper.load("bei_transtype", "id,bankcategory,currency", new QFilter[]{eFilter});
            for (DynamicObject transtype : transtypes) {
                //银行类型
                DynamicObjectCollection bankcategorys = transtype.getDynamicObjectCollection("bankcategory");
                //币种
                DynamicObjectCollection currencys = transtype.getDynamicObjectCollection("currency");

                Boolean isBankCMatch = Boolean.TRUE;
                Boolean isCurMatch = Boolean.TRUE;
                Boolean isDpCurMatch = Boolean.TRUE;
                // A kind with no bank categories passes the bank test, as does any kind when the
                // bank has no category; otherwise one of the kind's categories must equal the
                // bank's.
                if (bankcategorys != null && bankcategorys.size() > 0 && bankCateId > 0) {
                    //判断银行类型是否匹配
                    isBankCMatch = Boolean.FALSE;
                    for (DynamicObject bankcategory : bankcategorys) {
                        Long bankcategoryId = bankcategory.getLong("fbasedataid_id");
                        if (bankCateId.longValue() == bankcategoryId.longValue()) {
                            isBankCMatch = Boolean.TRUE;
                            break;
                        }
                    }
                }
                // A kind with no currencies passes. Otherwise scanning stops at the first entry
                // equal to either the receive or the pay currency. Example: receive 1, pay 2 and
                // kind currencies [3, 2] set the pay-currency match at the second entry.
                if (currencys != null && currencys.size() > 0) {
                    //收款币种
                    isCurMatch = Boolean.FALSE;
                    //付款币种
                    isDpCurMatch = Boolean.FALSE;
                    for (DynamicObject c : currencys) {
                        Long cId = c.getLong("fbasedataid_id");
                        if (currencyId.longValue() == cId.longValue()) {
                            isCurMatch = Boolean.TRUE;
                            break;
                        } else if (dpCurrencyId.longValue() == cId.longValue()) {
                            isDpCurMatch = Boolean.TRUE;
                            break;
                        }

                    }
                }
                // A kind is kept when the bank test passes and either currency matched.
                if (isBankCMatch && (isCurMatch || isDpCurMatch)) {
                    //合法数据
                    pks.add(transtype.getLong("id"));
                }
            }
            // If no kind qualifies, no filter is set and the lookup shows its unfiltered list
            // rather than an empty one.
            if (pks.size() > 0) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qFilter = new QFilter("id", QCP.in, pks);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();

            if ("transtype".equals(entry.getKey().getFieldKey())) {

                // Only ambiguous transtype matches are resolved; a single or empty match passes
                // through unchanged.
                if (!baseData.isEmpty() && baseData.size() > 1) {

                    Object source = e.getSource();
                    // The source row is read as nested maps, with payerbank given as a map that
                    // holds its number.
                    Map<String, Object> sourceObj = ((RowMapper) source).getSourceObj();

                    Map<String,Object> payerbankMap = (Map<String, Object>) sourceObj.get("payerbank");
                    String payerBankNumber = (String) payerbankMap.get("number");
                    long bankCateId = 0;
                    if(CasHelper.isNotEmpty(payerBankNumber)){
                        // The bank category is looked up in bd_finorginfo by the payer bank
                        // number; with no number or no record it stays 0.
                        DynamicObject finorgInfo = QueryServiceHelper.queryOne("bd_finorginfo", "bank_cate", new QFilter("number","=",payerBankNumber).toArray());
                        if(CasHelper.isNotEmpty(finorgInfo)){
                            bankCateId = finorgInfo.getLong("bank_cate");
                        }
                    }

                    String currencyNumber = this.getCurrencyNumber(sourceObj, "currency");
                    String dpCurrencyNumber = this.getCurrencyNumber(sourceObj, "dpcurrency");

                    Long keepId = 0l;
                    // The first candidate in the cache map's order is chosen if its bank
                    // categories include the payer's category and its currency numbers are empty
                    // or contain the receive or pay currency number. Unlike the lookup filter, a
                    // kind with no bank categories never matches here.
                    Map<Object, DynamicObject> transTypeMap = BusinessDataServiceHelper.loadFromCache(baseData.toArray(), "bei_transtype");
                    for(DynamicObject transType : transTypeMap.values()){
                        DynamicObjectCollection bankcategorys = transType.getDynamicObjectCollection("bankcategory");
                        Set<Long> bankcateIds = bankcategorys.stream().map(s -> s.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        DynamicObjectCollection currencys = transType.getDynamicObjectCollection("currency");
                        Set<String> bankCurrency = currencys.stream().map(s -> s.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                        if(bankcateIds.contains(bankCateId)){
                            if(bankCurrency.size() == 0 || bankCurrency.contains(currencyNumber) || bankCurrency.contains(dpCurrencyNumber)){
                                keepId = transType.getLong("id");
                                break;
                            }
                        }
                    }
                    // When a kind is chosen, every other id is removed from the search result.
                    if(CasHelper.isNotEmpty(keepId)){
                        Iterator<Object> iterator = baseData.iterator();
                        while(iterator.hasNext()){
                            Long next = (Long)iterator.next();
                            if(!keepId.equals(next)){
                                iterator.remove();
                            }
                        }
                    }
                    // If more than one candidate remains, the import row fails with a business
                    // exception.
                    if (!baseData.isEmpty() && baseData.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("系统中不存在符合银行类别、币种且可用的交易种类。", "PayBillCrossPlugin_5", "fi-cas-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Returns null when the row lacks the property.
     */
    private String getCurrencyNumber(Map<String, Object> sourceObj, String currencyProp) {
        Map<String,Object> currencyMap = (Map<String, Object>) sourceObj.get(currencyProp);
        if(currencyMap != null){
            return (String) currencyMap.get("number");
        }
        return null;
    }


}
