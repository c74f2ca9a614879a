/*
 * Fills the cash-account filter of the cash verification list and creates verification bills from
 * the cash accounts a user picks. The account combo items in accountItems hold the cash accounts
 * that have closestatus 0, enable 1 and status C. They come from the orgs chosen in the common
 * filter, or from the orgs the user is authorized for when none are chosen. A search rebuilds the
 * items and caches the chosen org ids in the page cache under "selectedOrgIdList".
 * filterContainerInit, the account F7 and the new-account lookup then all narrow to those same
 * orgs. A search reuses the args stored by an earlier filterContainerInit, so init must have run
 * first. When the lookup closes, several picked accounts are saved at once as new bills with
 * denomination rows, while a single pick opens a prefilled new bill.
 */
package kd.fi.cas.formplugin.cashcount;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.CashcheckresultEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 出纳账户选择f7
 *
 */
public class CashVerificationF7Plugin extends AbstractListPlugin {
    /**
     * Action id of the new-bill tab opened for a single picked account; closing that tab refreshes
     * the list.
     */
    private final static String CALLBACK_ID = "XJPD_CLOSE_WINDOW_ACTION";
    /**
     * Stored by filterContainerInit so filterContainerSearchClick can push rebuilt combo items to
     * the filter columns; null until the first init.
     */
    private FilterContainerInitArgs initArgs;
    /**
     * Combo items for the cashaccount.name filter, with the account name as caption and the
     * account id string as value; also the id whitelist for the account F7, where an item with an
     * empty value means "no limit".
     */
    private ArrayList<ComboItem> accountItems = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar whose item clicks reach itemClick.
        this.addItemClickListeners("bar_new");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The map holds lists under "FieldName" and "Value"; when "org.id" is among the field
        // names, the whole "Value" list is taken as the chosen org ids.
        Map<String , List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        List<Object> selectedOrgIdList = new ArrayList<>();
        if ( currentCommonFilter != null  && currentCommonFilter.get("FieldName").contains("org.id")) {
            selectedOrgIdList = currentCommonFilter.get("Value");
            // Items are reset on each search that carries the org filter, so accounts from an
            // earlier search do not linger.
            if (this.accountItems == null) {
                this.accountItems = new ArrayList<>();
            } else {
                this.accountItems.clear();
            }

            // No org chosen (null, an empty list, or a first value of ""): fall back to every org
            // the user is authorized for in the page's app, or in the cas app when the page has no
            // app id.
            if (null == selectedOrgIdList || selectedOrgIdList.isEmpty() || "".equals(selectedOrgIdList.get(0))){
                // 调整无权限不可见
                String appId = this.getView().getFormShowParameter().getAppId();
                if(EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                List<Long> userOrgs = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),appId, "cas_cash_verification", "47150e89000000ac");
                // Same account conditions as in filterContainerInit: org in the list, closestatus
                // 0, enable 1, status C.
                QFilter companyQf = new QFilter("org", "in", userOrgs.toArray());
                companyQf.and(new QFilter("closestatus", "=", "0"));
                companyQf.and(new QFilter("enable", "=", "1"));
                companyQf.and(new QFilter("status", "=", "C"));
                DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name", new QFilter[]{companyQf});
                for(DynamicObject acct : accts){
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(acct.getString("name")));
                    item.setValue(acct.getString("id"));
                    this.accountItems.add(item);
                }
            }
            // 清除缓存组织
            getPageCache().put("selectedOrgIdList", null);
        }
        // Runs only when orgs were chosen; selectedOrgIdList stays empty unless the block above
        // ran, so accountItems is already allocated here.
        if(!(null == selectedOrgIdList || selectedOrgIdList.isEmpty() || "".equals(selectedOrgIdList.get(0)))){
            // Values are parsed through toString, so a string "100" and a number 100 both become
            // 100L.
            List<Long> orgIdList = selectedOrgIdList.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
                // 缓存组织
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(orgIdList));

            QFilter companyQf = new QFilter("org", "in", orgIdList);
            companyQf.and(new QFilter("closestatus", "=", "0"));
            companyQf.and(new QFilter("enable", "=", "1"));
            companyQf.and(new QFilter("status", "=", "C"));
            DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name", new QFilter[]{companyQf});
            for (DynamicObject acct : accts){
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acct.getString("name")));
                item.setValue(acct.getString("id"));
                this.accountItems.add(item);
            }
                // 选择的组织下没有启用的现金账户
            if(accts.length < 1){
                this.accountItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限","CashVerificationF7Plugin_0","fi-cas-formplugin")),""));
            }
        }
        // Re-applies the rebuilt items to the filter columns through the args kept by the last
        // filterContainerInit.
        filterContainerInit(this.initArgs);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;

        /*如果没选组织的情况下 默认拿当前用户授权出来的组织下
        * 并且账户是启用的-才在账户的F7下显示*/
        if(accountItems == null || accountItems.size() == 0){
            this.accountItems = new ArrayList<>();
            List<Long> cacheSelectedOrgIdList;
            // With no cached selection the user's authorized orgs are used; otherwise the org ids
            // cached by the last search are reused.
            if(this.getPageCache().get("selectedOrgIdList") == null) {
                // 调整无权限不可见
                String appId = this.getView().getFormShowParameter().getAppId();
                if(EmptyUtil.isNotEmpty(appId)){
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                }else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }

                cacheSelectedOrgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),appId, "cas_cash_verification", "47150e89000000ac");
            }else {
                cacheSelectedOrgIdList =  (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
            }

            QFilter companyQf = new QFilter("org", "in", cacheSelectedOrgIdList);
            companyQf.and(new QFilter("closestatus", "=", "0"));
            companyQf.and(new QFilter("enable", "=", "1"));
            companyQf.and(new QFilter("status", "=", "C"));
            DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name", new QFilter[]{companyQf});
            for(DynamicObject acct : accts){
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acct.getString("name")));
                item.setValue(acct.getString("id"));
                this.accountItems.add(item);
            }
        }

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        //过滤选择项
        for (FilterColumn filterColumn:commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // Both the account and the org filters start blank, so no value is preselected.
            if("cashaccount.name".equals(fieldName) || "org.id".equals(fieldName)){
                commonFilter.setDefaultValue("");
            }
            // Items are set only when some exist, otherwise the column keeps its own items.
            if (accountItems != null && accountItems.size() > 0 && "cashaccount.name".equals(fieldName)) {
                commonFilter.setComboItems(accountItems);
            }
        }
    }

    @Override
    /**
     * F7数据过滤
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        String refEntityId = args.getRefEntityId();
        // Only the cash account F7 is narrowed, to the ids of the current items without the blank
        // "不限" one; with no items, "1!=1" makes the F7 show no rows.
        if("cas_accountcashtreelistf7".equals(refEntityId)){
            if(accountItems != null && accountItems.size() > 0){
                List<Long> accIds = accountItems.stream().filter(o -> StringUtils.isNotBlank(o.getValue())).map(o ->Long.valueOf(o.getValue())).collect(Collectors.toList());
                args.getQfilters().add(new QFilter("id", "in", accIds));
            }else {
                args.getQfilters().add(QFilter.of("1!=1"));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the items makes a reopened page rebuild them in filterContainerInit.
        if(accountItems != null && accountItems.size() > 0){
            accountItems.clear();
        }
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Opens a modal, single-select lookup list of cash accounts, 960 by 580, whose close comes
        // back to closedCallBack under action "cas_cash_verification".
        if ("tblnew".equals(key)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setShowTitle(false);
            showParameter.setLookUp(true);
            showParameter.setMultiSelect(false);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            // 现金账户选择弹框 --现金账户列表视图
            showParameter.setBillFormId("cas_accountcashtreelistf7");

            // f7中拿到缓存中组织
            String cachedSelectOrgStr = getPageCache().get("selectedOrgIdList");
            // When a search cached org ids, the lookup is limited to accounts of those orgs;
            // otherwise no org condition is added.
            if (EmptyUtil.isNotEmpty(cachedSelectOrgStr)) {
                List<Long> cachedSelectOrg = (List<Long>) SerializationUtils.fromJsonString(cachedSelectOrgStr, List.class);
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", cachedSelectOrg));
            }
            //打开新页面
            showForm(showParameter, "cas_cashaccounttplf7", ShowType.Modal, "cas_cash_verification", null);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        // Return from the account lookup; the return data is read as the selected rows.
        if (StringUtils.equals(action, "cas_cash_verification")) {
            // 选择的账户弹框
            Object returnData = e.getReturnData();
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // 如果有多个账户
            if (returnData != null && rows.size() > 1) {
                List<DynamicObject> accountObjList = new ArrayList<>();
                // 选择的账户集合
                for (ListSelectedRow row : rows) {
                    // The verification entity type is looked up once per row before the org check.
                    Map<String, Object> accountMap = this.getCashAccount(row.getPrimaryKeyValue());
                    MainEntityType verificationEntityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
                    // An account whose org fails SystemStatusCtrolHelper.isInitEnable is reported
                    // and skipped; the other accounts are still saved.
                    if (!SystemStatusCtrolHelper.isInitEnable((Long)accountMap.get("org"))) {
                        getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(accountMap.get("orgname") == null ? "" : accountMap.get("orgname").toString()));
                        continue;
                    }
                    // New bill with billstatus A, today's check date, the current user as cashier
                    // and creator, and a check result of FOR_INVENTORY.
                    DynamicObject accountObj = new DynamicObject(verificationEntityType);
                    accountObj.set("org", accountMap.get("org"));
                    accountObj.set("currency", (Long) accountMap.get("currency"));
                    accountObj.set("cashaccount", accountMap.get("cashaccount"));
                    accountObj.set("billstatus", "A");
                    accountObj.set("checkdate", DateUtils.getCurrentDate());
                    RequestContext requestContext = RequestContext.get();
                    Long currentUserID = Long.valueOf(requestContext.getUserId());
                    accountObj.set("cashier", currentUserID);
                    accountObj.set("creator", currentUserID);
                    accountObj.set("createtime", new Date());
                    accountObj.set("checkresult", CashcheckresultEnum.FOR_INVENTORY.getValue());
                    // Denomination rows come from the enabled denominations of the account's
                    // default currency.
                    DynamicObjectCollection accountObjCol = this.creatCashEntityRow(accountMap.get("currency"));
                    accountObj.set("cashentity", accountObjCol);
                    accountObjList.add(accountObj);

                }
                // All bills go to one save call, which gets an empty array if every account was
                // skipped; the refresh then shows the new bills.
                SaveServiceHelper.saveOperate("save", "cas_cash_verification", accountObjList.toArray(new DynamicObject[0]), OperateOption.create());
                ((ListView) this.getView()).refresh();
                return;
            } else if( returnData != null ){
                Map<String, Object> cashAccountMap = this.getCashAccount(rows.get(0).getPrimaryKeyValue());
                if (!SystemStatusCtrolHelper.isInitEnable((Long)cashAccountMap.get("org"))) {
                    getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(cashAccountMap.get("orgname") == null ? "" : cashAccountMap.get("orgname").toString()));
                    return;
                }
                BillShowParameter bsp = new BillShowParameter();
                bsp.setStatus(OperationStatus.ADDNEW);
                this.showForm(bsp, "cas_cash_verification", ShowType.MainNewTabPage, CALLBACK_ID, new HashMap<String, Object>() {
                    private static final long serialVersionUID = -6083290301235260517L;

                    {
                        this.put("org", cashAccountMap.get("org"));
                        this.put("currency", cashAccountMap.get("currency"));
                        this.put("cashaccount", cashAccountMap.get("cashaccount"));
                    }
                });
            }

        } else if (StringUtils.equals(action, CALLBACK_ID)) {
           ((ListView) this.getView()).refresh();
        }
    }

    /**
     * 显示表单
     */
    private <T extends FormShowParameter> void showForm(T fsp, String formId, ShowType showType, String callbackId, Map<String, Object> customeParams) {
        // Sets show type and form id, copies the custom params while skipping null keys, and adds
        // a close callback to this plugin only when callbackId is not null.
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);


        if (null != customeParams && !customeParams.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iterator = customeParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                Optional.ofNullable(entry.getKey()).ifPresent(key ->fsp.getCustomParams().put(key,entry.getValue()));
            }
        }

        Optional.ofNullable(callbackId).ifPresent(actionId -> fsp.setCloseCallBack(new CloseCallBack(this, actionId)));
        this.getView().showForm(fsp);
    }



    /**
     * 根据现金账户id得到相关的数据，拼成一个map
     */
    public static Map<String, Object> getCashAccount(Object pkValue) {
        // Loads the full account and gathers its org id, default currency id, own pk and localized
        // org name under "org", "currency", "cashaccount" and "orgname", the keys closedCallBack
        // reads.
        DynamicObject cashAccountDyObj = BusinessDataServiceHelper.loadSingle(pkValue, "cas_accountcash");
        Object org = cashAccountDyObj.get("org.id");
        DynamicObject defaultCurrencyDyObj = (DynamicObject) cashAccountDyObj.get("defaultcurrency");
        Object currency = defaultCurrencyDyObj.get("id");
        Object cashAccount = cashAccountDyObj.getPkValue();
        Map<String, Object> map = new HashMap<>();
        map.put("org", org);
        map.put("currency", currency);
        map.put("cashaccount", cashAccount);
        map.put("orgname", CasHelper.getLocalValue(cashAccountDyObj.getDynamicObject("org"), "name"));
        return map;
    }

    /**
     * 拼账户的分录行
     */
    public DynamicObjectCollection creatCashEntityRow(Object currency) {
        // Builds one entry row per enabled denomination, copying denomination and conversion ratio
        // and storing the source row's pk as a string in denominationid.
        DynamicObjectCollection entryCurrencyCol = this.getEntryCurrencyCol(currency);
        // A new, unsaved bill supplies the cashentity collection so addNew yields rows of the
        // entry type; the rows are gathered into a separate collection that closedCallBack sets on
        // the bill it saves.
        DynamicObject casVerEntityObj = BusinessDataServiceHelper.newDynamicObject("cas_cash_verification");
        DynamicObjectCollection cashEntityObj = casVerEntityObj.getDynamicObjectCollection("cashentity");
        DynamicObjectCollection accountObjCol = new DynamicObjectCollection();
        for (int i = 0; i < entryCurrencyCol.size(); i++) {
            DynamicObject cashEntity = cashEntityObj.addNew();
            cashEntity.set("denomination", entryCurrencyCol.get(i).get("denomination"));
            cashEntity.set("conversionratio", entryCurrencyCol.get(i).get("conversionratio"));
            cashEntity.set("denominationid", String.valueOf(entryCurrencyCol.get(i).getPkValue()));
            // Seq counts from 0, so three denominations get 0, 1 and 2.
            cashEntity.set("Seq", i);
            accountObjCol.add(cashEntity);

        }
        return accountObjCol;
    }

    /**
     * 得到面额信息(默认要启用)
     */
    public DynamicObjectCollection getEntryCurrencyCol(Object currency) {
        // Loads the face value record of the currency; when none exists an empty collection is
        // returned and the bill gets no denomination rows.
        QFilter qFilter = new QFilter("currency", "=", currency);
        DynamicObject faceValueObj = BusinessDataServiceHelper.loadSingle("cas_currencyfacevalue", "id,denomination,conversionratio,usestatus", new QFilter[]{qFilter});
        DynamicObjectCollection entryCurrencyCol = new DynamicObjectCollection();
        if (null != faceValueObj) {
            entryCurrencyCol = faceValueObj.getDynamicObjectCollection("entryentity");
            // Only rows whose usestatus is true are kept.
            entryCurrencyCol = entryCurrencyCol.stream().filter(dy -> (Boolean) dy.get("usestatus")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        return entryCurrencyCol;
    }


}
