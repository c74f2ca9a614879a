/*
 * Edit-form plugin for the cross-border part of an agent pay bill. When listeners are registered,
 * it hooks four F7 pickers: entry transaction type, cross-border transaction type, fee currency
 * and fee bank account. Each picker narrows its list from the bill's current payer bank, org,
 * currencies or fee account, and refuses to open while a needed field is empty. propertyChanged
 * routes field changes: a new payer bank clears the country, cross-border type and entry
 * transaction types and then seeds them again from the bank. A country change may switch the
 * cross-border flag, and a currency change clears the entry transaction types.
 */
package kd.fi.cas.formplugin.agentpay;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 代发单跨境插件
 */
public class AgentPayCrossPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only listeners are added here, so each picker reads the model's values at the moment it
        // opens, not when the form loaded.
        this.initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change record is read, and its old and new values decide the action.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // This is a reference comparison, so it stops when both values are the same object, for
        // example when both are null.
        if (newValue == oldValue){
            return;
        }

        switch (key){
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
            case "currency":
            case "dpcurrency":
                // Either currency change clears transtype on every entry row, because the
                // transtype picker filters by both currencies and an earlier choice may no longer
                // fit.
                this.clearEntryField("transtype");
                break;
            case "iscrosspay":
                // Turning the flag on looks up a default type from the current payer bank; turning
                // it off does nothing more, as defaultCrossTranType returns when the flag is
                // false.
                this.defaultCrossTranType(this.getDynamicObject("payerbank"));
                break;
        }
    }

    /**
     * 国家变化
     * @param newValue
     */
    private void countryChanged(Object newValue) {
        // 还原启用状态
        this.getView().setEnable(true, "iscrosspay");
        // A cleared country leaves iscrosspay enabled, with its value as it was.
        if (newValue == null){
            return;
        }
        DynamicObject country = (DynamicObject) newValue;
        long orgId = (long)this.getDynamicObject("org").getPkValue();
        // 是否自动打开跨境支付
        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
        if (autoOpenCrossPay){
            // 是否为中国
            if (!CountryHelper.isChina(country)) {
                // Any country other than China marks the bill cross-border, and China clears the
                // flag; for example, with the parameter on, China as the country gives iscrosspay
                // false.
                this.setValue("iscrosspay", true);
            }else {
                this.setValue("iscrosspay", false);
            }
        }
    }

    /**
     * 代付银行变化
     * @param newValue
     */
    private void payerBankChanged(Object newValue) {

        // The cross-border type, country and every entry's transtype are cleared first, even when
        // the new bank is null, since all of them were chosen for the old bank.
        this.setValue("crosstrantype",null);
        this.setValue("paycountry",null);
        this.clearEntryField("transtype");

        if (newValue == null){
            return;
        }
        DynamicObject payerBank = (DynamicObject) newValue;
        // The country is copied straight from the new bank's country field.
        this.setValue("paycountry",payerBank.getDynamicObject("country"));

        // 默认跨境业务类型
        this.defaultCrossTranType(payerBank);
    }

    /**
     * 默认跨境业务类型
     * @param payerBank
     */
    private void defaultCrossTranType(DynamicObject payerBank) {
        // 跨境业务才需要设置
        Boolean isCrossPay = (Boolean) this.getValue("iscrosspay");
        if (!isCrossPay){
            return;
        }
        if (payerBank == null){
            return;
        }
        // Without a bank category there is nothing to match, so crosstrantype keeps its current
        // value.
        DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
        if (bankCate == null){
            return;
        }
        QFilter eFilter = new QFilter("enable","=","1");
        QFilter dFilter = new QFilter("isdefault","=","1");
        QFilter bcFilter = new QFilter("bankcate","=",bankCate.getPkValue());

        // Only enabled types marked as default for this bank category are loaded; if several
        // match, the first one returned is used, and if none match the field is left unchanged.
        DynamicObject[] crosstrantypes = BusinessDataServiceHelper.load("bei_crosstrantype", "id",new QFilter[]{eFilter, dFilter, bcFilter});

        if (crosstrantypes != null && crosstrantypes.length > 0){
            this.setValue("crosstrantype",crosstrantypes[0].getPkValue());
        }
    }

    /**
     * 收费银行变化
     * @param newValue
     */
    private void feeActBankF7Changed(Object newValue) {
        DynamicObject feeActBank = (DynamicObject) newValue;
        if (feeActBank == null){
            return;
        }
        // The fee account's default currency id goes into feecurrency.
        Long defaultCurrencyId = (Long) feeActBank.get("defaultcurrency.id");

        this.setValue("feecurrency",defaultCurrencyId);

        // The currency field stays editable only when the account allows several currencies.
        Boolean isCurrencyEditable = feeActBank.getBoolean("ismulcurrency");
        this.getView().setEnable(isCurrencyEditable, "feecurrency");
    }

    /**
     * 初始化业务类型F7
     */
    private void initF7() {
        // Each fill method only registers a listener; none of them reads data at this point.
        fillTransType();

        fillCrossTranType();

        fillFeeCurrency();

        fillFeeActBank();
    }

    private void fillFeeActBank() {
        BasedataEdit feeActBank = this.getControl("feeactbank");

        feeActBank.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The list's org isolation is turned off, and the rows are limited instead by the
            // helper's usable-account filters for the bill's org.
            showParameter.setIsolationOrg(false);
            DynamicObject org = this.getDynamicObject("org");
            // Without an org no account filter can be built, so the picker is cancelled with a
            // tip.
            if (org == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人", "AgentPayCrossPlugin_0",
                        "fi-cas-formplugin"));
                return;
            }

            QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) org.getPkValue());
            showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
        });

    }

    private void fillFeeCurrency() {
        BasedataEdit currencyF7 = this.getControl("feecurrency");

        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

            // Only enabled currencies are offered, and with no fee account chosen that is the
            // whole filter.
            QFilter qFilter = new QFilter("enable","=","1");

            // 按照收费银行过滤币别
            DynamicObject feeActBank = (DynamicObject)this.getModel().getValue("feeactbank");
            if (feeActBank != null){

                // With a fee account chosen, the list is narrowed to that account's currencies; an
                // account holding two currencies offers just those two.
                Set<Long> currencys = AccountBankHelper.getCurrencyPks((long) feeActBank.getPkValue());

                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void fillCrossTranType() {
        BasedataEdit crosstrantypeF7 = this.getControl("crosstrantype");

        crosstrantypeF7.addBeforeF7SelectListener(evt -> {
            // 按照银行类别过滤
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            // The payer bank and its bank category must both be set, and each missing one cancels
            // the picker with its own tip.
            if (payerBank == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行账户。","AgentPayCrossPlugin_1",
                        "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户"
                        ,"AgentPayCrossPlugin_2",
                        "fi-cas-formplugin"));
                return;
            }

            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

            // Cross-border types are limited by the payer bank's category alone, unlike the
            // default lookup, which also requires enabled and default.
            QFilter qFilter = new QFilter("bankcate","=",bankCate.getPkValue());

            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void fillTransType() {
        BasedataEdit transtypeF7 = this.getControl("transtype");

        transtypeF7.addBeforeF7SelectListener(evt -> {
            // 按照银行类别过滤
            DynamicObject payerBank = this.getDynamicObject("payerbank");
            // The checks run in order: bank, category, receiving currency, paying currency. Only
            // the first missing field is reported before the picker is cancelled.
            if (payerBank == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行账户。"
                        ,"AgentPayCrossPlugin_1",
                        "fi-cas-formplugin"));
                return;
            }
            DynamicObject bankCate = payerBank.getDynamicObject("bank_cate");
            if (bankCate == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("付款银行对应的银行类别为空,请选择正确的银行账户"
                        ,"AgentPayCrossPlugin_2",
                        "fi-cas-formplugin"));
                return;
            }
            // 收款币种
            DynamicObject currency = this.getDynamicObject("currency");
            if (currency == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择收款币种。","AgentPayCrossPlugin_3",
                        "fi-cas-formplugin"));
                return;
            }
            // 付款币种
            DynamicObject dpCurrency = this.getDynamicObject("dpcurrency");
            if (dpCurrency == null){
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择付款币种。","AgentPayCrossPlugin_4",
                        "fi-cas-formplugin"));
                return;
            }
            // 自定义过滤（按照银行类别，币种过滤）
            Long bankCateId = (Long) bankCate.getPkValue();
            Long currencyId = (Long) currency.getPkValue();
            Long dpCurrencyId = (Long) dpCurrency.getPkValue();

            QFilter eFilter = new QFilter("enable","=","1");

            Set<Long> pks = new HashSet<>();

            // All enabled types are loaded and then matched in memory against each type's
            // multi-value bankcategory and currency collections.
            DynamicObject[] transtypes = BusinessDataServiceHelper.load("bei_transtype", "id,bankcategory,currency", new QFilter[]{eFilter});
            for (DynamicObject transtype : transtypes) {
                DynamicObjectCollection bankcategorys = transtype.getDynamicObjectCollection("bankcategory");
                DynamicObjectCollection currencys = transtype.getDynamicObjectCollection("currency");

                // Each flag starts true, so a type with an empty category or currency list matches
                // any bank or currency.
                Boolean isBankCMatch = true;
                Boolean isCurMatch = true;
                Boolean isDpCurMatch = true;

                // 银行类别匹配
                if (bankcategorys != null && bankcategorys.size() > 0){
                    isBankCMatch = false;
                    for (DynamicObject bankcategory : bankcategorys) {
                        // Each row's fbasedataid_id is compared with the payer bank's category id;
                        // one equal row is enough.
                        Long bankcategoryId = bankcategory.getLong("fbasedataid_id");
                        // 有一个匹配就行
                        if (bankCateId.longValue() == bankcategoryId.longValue()){
                            isBankCMatch = true;
                            break;
                        }
                    }
                }

                // 收款币、付款币匹配
                if (currencys != null && currencys.size() > 0){
                    isCurMatch = false;
                    isDpCurMatch = false;
                    // One pass serves both currencies: the loop stops at the first row equal to
                    // either one, so at most one flag turns true, which is enough for the test
                    // below.
                    for (DynamicObject c : currencys) {
                        Long cId = c.getLong("fbasedataid_id");
                        // 有一个匹配就行
                        if (currencyId.longValue() == cId.longValue()){
                            isCurMatch = true;
                            break;
                        }
                        if (dpCurrencyId.longValue() == cId.longValue()){
                            isDpCurMatch = true;
                            break;
                        }
                    }
                }

                // Take a type with categories {A, B} and currencies {USD}, with payer bank
                // category B, receiving currency EUR and paying currency USD. isBankCMatch and
                // isDpCurMatch are true, so its id is kept; with category C it would be dropped.
                if (isBankCMatch && (isCurMatch || isDpCurMatch)){
                    pks.add(transtype.getLong("id"));
                }
            }

            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // The picker lists only the ids collected above.
            QFilter qFilter = new QFilter("id","in",pks);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 清空分录更新的字段
     * @param key
     */
    private void clearEntryField(String key) {
        // setValue with a row index writes the field on that row of the entry named entry; an
        // empty entry means no writes.
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < coll.size(); i++) {
            this.setValue(key,null,i);
        }
    }
}
