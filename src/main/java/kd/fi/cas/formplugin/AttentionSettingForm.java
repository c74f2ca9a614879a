/*
 * Drives a per-user "my attention" setting dialog that lists chosen bank accounts in the entrys
 * grid and stores one cas_attentionsetting record per row. On new data the saved records for the
 * current user are loaded and written into the grid. The add-account toolbar item opens a
 * multi-select bd_accountbanks list, limited to permitted, non-virtual accounts and preselected
 * with the saved ones. Its close callback rebuilds the grid from the selection and saves at once.
 * Move-top and move-bottom reorder the current row, and the OK button saves the grid order and
 * closes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 我的关注设置
 */
public class AttentionSettingForm extends DynamicFormPlugin {

    private static final Log logger = LogFactory.getLog(AttentionSettingForm.class);
    /**
     * 工具栏标识
     */
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * 添加子账户按钮标识
     */
    private static final String ADD_ACCOUNT = "addaccount";
    /**
     * 置顶按钮标识
     */
    private static final String MOVE_TOP = "movetop";
    /**
     * 置底按钮标识
     */
    private static final String MOVE_BOTTOM = "movebottom";
    /**
     * 子账户选择列表
     */
    private static final String ADD_ACCOUNT_VIEW = "addAccountView";
    /**
     * 子账户分录标识
     */
    private static final String ENTRYS = "entrys";
    /**
     * 保存按钮标识
     */
    private static final String BTNOK = "btnok";
    /**
     * 实体
     */
    private static final String CAS_ATTENTIONSETTING = "cas_attentionsetting";

    /**
     * Subscribes to toolbar items and the OK button so that itemClick and click receive their
     * events; without it neither handler fires.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(ADVCONTOOLBARAP);
        addClickListeners(BTNOK);
        super.registerListener(e);
    }

    /**
     * Fills the grid in init mode, where each input row is a stored setting whose account is read
     * through its accountbank reference.
     */
    public void afterCreateNewData(EventObject e) {
        setEntryData(getUserSetting(), true);
        super.afterCreateNewData(e);
    }

    /**
     * Only the OK button is handled: the grid is persisted first and then the view is closed, so
     * the saved order is whatever the rows show at that moment; other keys go straight to the
     * parent.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BTNOK:
                // 保存设置
                saveAttentionSetting();
                getView().close();
                break;
        }
        super.click(evt);
    }

    /**
     * Dispatches toolbar items; the move keys are passed as the constant itself, which
     * entryRowMove compares against MOVE_TOP to choose the direction.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case ADD_ACCOUNT:
                // 添加子账户
                showAddAcctBankView();
                break;
            case MOVE_TOP:
                // 置顶
                entryRowMove(MOVE_TOP);
                break;
            case MOVE_BOTTOM:
                // 置底
                entryRowMove(MOVE_BOTTOM);
                break;
        }
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case ADD_ACCOUNT_VIEW:
                // The list form returns the selected rows; since it opens with the saved accounts
                // preselected, the returned set stands for the whole new selection.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // A cancelled or empty selection leaves both the grid and the stored settings
                // unchanged.
                if (EmptyUtil.isNoEmpty(returnData)) {
                    updateEntrys(returnData);
                    // Saved immediately, so added accounts persist even if the dialog is later
                    // closed without pressing OK.
                    saveAttentionSetting();
                }
                break;
        }
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 获取用户设置
     *
     * @return
     */
    private DynamicObjectCollection getUserSetting() {
        // Only the current user's records are loaded, with just the user, account, currency and
        // order properties; accountbank is read further in setEntryData and setF7SelectedItem.
        Long userId = RequestContext.get().getCurrUserId();
        String selectors = "user,accountbank,currency,order";
        DynamicObject[] userSettings = BusinessDataServiceHelper.load(CAS_ATTENTIONSETTING, selectors,
                new QFilter[]{new QFilter("user", "=", userId)});
        DynamicObjectCollection attentionSettings = new DynamicObjectCollection();
        // With no stored records an empty collection is returned, which makes setEntryData return
        // early and setF7SelectedItem skip preselection.
        if (EmptyUtil.isNoEmpty(userSettings)) {
            attentionSettings.addAll(Arrays.asList(userSettings));
        }
        return attentionSettings;
    }

    /**
     * 账户过滤条件
     *
     * @param orgPks
     * @return
     */
    protected QFilter[] getAcctFilter(Set<Long> orgPks) {
        // The result always holds exactly two filters: the organisation scope from
        // AccountBankHelper and the exclusion of virtual accounts, which are combined when applied
        // to the account list.
        QFilter[] accountFilter;

        // 账户过滤条件
        QFilter acctFilterByOrg = AccountBankHelper.getAccountBankFilterByOrg(orgPks);
        accountFilter = new QFilter[] {acctFilterByOrg};

        // 排除虚拟账户
        ArrayList<QFilter> qFilterArrayList = new ArrayList<QFilter>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);

        return accountFilter;
    }

    /**
     * 显示银行账户列表
     */
    private void showAddAcctBankView() {
        // The app id for the permission check comes from the form's show parameter when present,
        // otherwise from the cas app.
        String appId = getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        // 拿到当前权限下所分配组织所组成的资金组织范围
        Set<Long> idList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId,
            "am_accountbank", "47150e89000000ac");
        // With no permitted fund organisation a message is shown and no list opens, since the
        // account filter would have no organisation scope.
        if (idList.size() == 0) {
            getView().showMessage(ResManager.loadKDString("您当前没有有权限的资金组织。",
                "PaymentCalendarPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        QFilter[] acctFilter = getAcctFilter(idList);

        // The second argument requests multiple selection, so several accounts can be added in one
        // pass.
        ListShowParameter showParameter =
                ShowFormHelper.createShowListForm("bd_accountbanks", true, 2);
        showParameter.setIsolationOrg(false); // 是否开启隔离视图
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(acctFilter));

        // 给F7列表框赋选中值
        setF7SelectedItem(showParameter);

        // The action id is what closedCallBack matches on to recognise this list's return.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_ACCOUNT_VIEW);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 分录行移动
     *
     * @param moveType
     */
    private void entryRowMove(String moveType) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYS);
        // An empty grid has no row to move, so a tip is shown instead.
        if (EmptyUtil.isEmpty(entryEntity)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "AttentionSettingForm_1", "fi-cas-formplugin", new Object[0]));
            return;
        }

        // 获取所选行索引
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYS);
        // Only the single current row is moved; the model's setEntryRowTop and setEntryRowBottom
        // take an index array.
        if (MOVE_TOP.equals(moveType)) {
            getModel().setEntryRowTop(ENTRYS, new int[] {entryCurrentRowIndex});
        } else {
            getModel().setEntryRowBottom(ENTRYS, new int[] {entryCurrentRowIndex});
        }
        // The model change is not visible until the grid is refreshed.
        getView().updateView(ENTRYS);
    }

    /**
     * 设置分录数据
     *
     * @param entrys
     * @param isInit
     */
    private void setEntryData(List<DynamicObject> entrys, boolean isInit) {
        // An empty or null list returns before the delete below, so existing rows stay as they are
        // rather than being cleared.
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }

        // 刷新之前 清空数据
        getModel().deleteEntryData(ENTRYS);

        // 遍历数据 塞到分录中
        for (DynamicObject row : entrys) {
            DynamicObject accountBank = null;
            DynamicObject currency = null;
            DynamicObject bank = null;
            DynamicObject openorg = null;
            // isInit selects the row shape: stored settings with references when true, flat
            // bd_accountbanks query rows with aliased columns (companyname, bankname, openorgname)
            // when false.
            if (isInit) {
                accountBank = row.getDynamicObject("accountbank");
                // A setting whose account no longer resolves is logged with the user id and order
                // and skipped, so no empty row is created for it.
                if (accountBank == null) {
                    logger.info(String.format(ResManager.loadKDString("账户被删除，用户ID：%1$s，卡片顺序：%2$s。",
                            "AttentionSettingForm_0", "fi-cas-formplugin", new Object[0]), row.getDynamicObject("user").getString("id"),
                            row.getString("order")));
                    continue;
                }
                currency = row.getDynamicObject("currency");
                bank = accountBank.getDynamicObject("bank");
                openorg = accountBank.getDynamicObject("openorg");
            }
            // Each row gets display text plus the hidden account and currency ids set below; all
            // values are written as strings.
            int index = getModel().createNewEntryRow(ENTRYS);
            getModel().setValue("accountbank",
                    isInit ? (accountBank == null ? "" : accountBank.getString("bankaccountnumber"))
                            : row.getString("bankaccountnumber"),
                    index);
            getModel().setValue("accountbankname",
                    isInit ? (accountBank == null ? "" : accountBank.getString("name")) : row.getString("name"), index);
            getModel().setValue("companyname", isInit ? (accountBank == null ? "" : accountBank.getString("company.name"))
                    : row.getString("companyname"), index);
            getModel().setValue("currency", isInit ? (currency == null ? "" : currency.getString("name"))
                    : row.getString("defaultcurrency.name"), index);
            // accountbankid and currencyid are the values saveAttentionSetting reads back when
            // writing records.
            getModel().setValue("accountbankid",
                    isInit ? (accountBank == null ? "" : accountBank.getString("id")) : row.getString("id"), index);
            getModel().setValue("currencyid",
                    isInit ? (currency == null ? "" : currency.getString("id")) : row.getString("defaultcurrency"), index);
            getModel().setValue("bank", isInit ? (bank == null ? "" : bank.getString("name")) : row.getString("bankname"),
                    index);
            getModel().setValue("openorg",
                    isInit ? (openorg == null ? "" : openorg.getString("name")) : row.getString("openorgname"), index);
            getModel().setValue("acctstatus",
                    isInit ? (accountBank == null ? "" : accountBank.getString("acctstatus")) : row.getString("acctstatus"),
                    index);
        }
        getView().updateView(ENTRYS);
    }

    /**
     * 给F7列表框赋选中值
     *
     * @param showParameter
     */
    private void setF7SelectedItem(ListShowParameter showParameter) {
        // Builds preselected rows from the stored settings' account ids, skipping settings whose
        // account is gone, so already followed accounts appear checked in the list.
        List<DynamicObject> userSetting = getUserSetting();
        if (EmptyUtil.isNoEmpty(userSetting)) {
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            for (DynamicObject dynamicObject : userSetting) {
                DynamicObject accountbank = dynamicObject.getDynamicObject("accountbank");
                if (EmptyUtil.isNoEmpty(accountbank)) {
                    long accountbankId = accountbank.getLong("id");
                    ListSelectedRow listSelectedRow = new ListSelectedRow();
                    listSelectedRow.setPrimaryKeyValue(accountbankId);
                    listSelectedRows.add(listSelectedRow);
                }
            }
            showParameter.setListSelectedRowCollection(listSelectedRows);
        }
    }

    /**
     * 重新更新分录中数据
     *
     * @param returnData
     */
    private void updateEntrys(ListSelectedRowCollection returnData) {
        // Primary keys are collected into a set only for the query; the loop below still walks
        // returnData in its original order.
        Set<Object> accountBankIds =
                returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        String acctSelect =
                "id,bankaccountnumber,name,company.name companyname,defaultcurrency,defaultcurrency.name, bank.name bankname, openorg.name openorgname, acctstatus";
        // The select aliases match the column names that setEntryData reads in its non-init
        // branch.
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("bd_accountbanks", acctSelect,
                new QFilter[] {new QFilter("id", "in", accountBankIds)});
        Map<Long, DynamicObject> accountBankMap = accountBanks.stream()
                .collect(Collectors.toMap(acctBank -> acctBank.getLong("id"), Function.identity()));

        // Rows are looked up by id in selection order, so the grid order follows the order of the
        // returned selection.
        List<DynamicObject> updateAccts = new ArrayList<>(returnData.size());
        for (ListSelectedRow row : returnData) {
            // The primary key is cast to Long to match the map keys built from getLong("id").
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            updateAccts.add(accountBankMap.get(primaryKeyValue));
        }
        setEntryData(updateAccts, false);
    }

    /**
     * 保存设置
     */
    private void saveAttentionSetting() {
        // New records are built from the grid; then every stored record for this user is deleted
        // and the new set is saved, so the grid fully replaces earlier settings, and an empty grid
        // leaves none.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRYS);
        DynamicObject[] attentionItems = new DynamicObject[entrys.size()];
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject attentionItem = BusinessDataServiceHelper.newDynamicObject(CAS_ATTENTIONSETTING);
            attentionItem.set("user", userId);
            attentionItem.set("accountbank", entry.getString("accountbankid"));
            attentionItem.set("currency", entry.getString("currencyid"));
            // The order comes from the row's seq, which is how top and bottom moves become the
            // persisted order.
            attentionItem.set("order", entry.getString("seq"));
            attentionItems[i] = attentionItem;
        }
        // 删除该用户业务数据
        DeleteServiceHelper.delete(CAS_ATTENTIONSETTING, new QFilter[] {new QFilter("user", "=", userId)});
        SaveServiceHelper.save(attentionItems);
        // Refreshes the grid after the records are written.
        getView().updateView(ENTRYS);
    }

}
