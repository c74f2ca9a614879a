/*
 * Runs a dialog that downloads bank statements for chosen organisations, bank accounts and a date
 * range. When new data is created it sets the end date to today and preselects the organisation
 * passed in as "defaultorg", but only if that organisation has a cash-management init record. The
 * organisation and bank-account pickers are filtered through listeners registered up front, and
 * changing the organisation clears the account and begin date. Before "download" runs, a start
 * time is recorded and the fields are checked. After a successful download, a count summary goes
 * to the parent view, the parent is refreshed, this dialog closes and the elapsed time is logged.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Decription: 银行对账单下载
 */
public class BankStatementDownloadEdit extends AbstractFormPlugin{
    /**
     * Used only to log the download duration after a successful download.
     */
    private static final Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);

    private static final String ORG = "org";
    private static final String ACCOUNTBANK = "accountbank";
    private static final String BEGINDATE = "begindate";
    private static final String ENDDATE = "enddate";

    /**
     * Set when "download" starts in beforeDoOperation and read in afterDoOperation to get the
     * elapsed milliseconds; stays 0 until a download is attempted.
     */
    private long beginTime = 0L;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both picker filters are attached once here, so they apply to every later opening of the
        // org and account pickers.
        setF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*设置截止日期默认为当前日期*/
        getModel().setValue(ENDDATE,new Date());

        //设置组织默认值
        Long defaultOrgId = Long.valueOf(getView().getFormShowParameter().getCustomParam("defaultorg").toString());
        // The dialog must be opened with a "defaultorg" parameter whose text parses as a long,
        // otherwise the conversion throws before any default is set.
        QFilter[] filter ={new QFilter("org", "=", defaultOrgId)};

        // Only whether an init record exists for the org is used; without one the org field stays
        // empty.
        DynamicObject obj = QueryServiceHelper.queryOne("cas_cashmgtinit",
                "id,currentperiod.id,currentperiod.begindate,startperiod.id,startperiod.begindate", filter);
        if (obj != null) {
            // 单据组织为多选基础资料类型
            DynamicObject org = BusinessDataServiceHelper.loadSingle(defaultOrgId, "bos_org");
            // The org field is multi-select basedata, so the single loaded org is wrapped into the
            // field's collection form before it is set.
            DynamicObjectCollection orgCol = MultiBaseDataHelper.generateMultiPropValue(this.getModel().getDataEntity(), ORG,
                    new DynamicObject[] { org });
            this.getModel().setValue(ORG, orgCol);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // 新值
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is read, which gives the new and old value of the changed
        // field.
        Object newValue = changeData[0].getNewValue();
        // 旧值
        Object oldValue = changeData[0].getOldValue();

        switch (key){
            case ORG:
                // Accounts and the begin date depend on the selected orgs, and the account picker
                // filters by org, so both are reset when the org changes.
                this.getModel().setValue(ACCOUNTBANK, null);
                // 清除开始日期
                this.getModel().setValue(BEGINDATE, null);
                break;
            case ENDDATE:
                endDateChanged(newValue, oldValue);
                break;
            default:
                break;
        }
    }

    /**
     * An empty new value is accepted as is. A date after the current instant is replaced by the
     * previous value with an error, so picking tomorrow restores whatever date was there before.
     */
    private void endDateChanged(Object newValue, Object oldValue) {
        if(CasHelper.isEmpty(newValue)){
            return;
        }
        Date date = (Date)newValue;
        if (date.after(new Date())) {
            this.getModel().setValue(ENDDATE, oldValue);
            this.getView().showErrorNotification(ResManager.loadKDString("结束日期不得晚于当前日期。",
                    "BankStatementDownloadEdit_2", "fi-cas-formplugin", new Object[0]));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        if("download".equals(op.getOperateKey())){
            // Timing starts before validation, so the logged duration includes the checks.
            beginTime = System.currentTimeMillis();
            if (!verify()) {
                // Cancelling stops the download from running when any check fails.
                args.cancel = true;
            }
        }
    }

    /**
     * Checks run in this order: org, begin date, end date, then date order. The first failure
     * shows its message and returns false, so the user sees one error at a time. Equal begin and
     * end dates pass because after is strict.
     */
    public boolean verify(){
        //===校验==
        //组织不为空
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue(ORG);
        if(EmptyUtil.isEmpty(orgCol)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。",
                    "BankStatementDownloadEdit_3", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        //开始日期和结束日期不为空
        Date beginDate = (Date)this.getModel().getValue(BEGINDATE);
        Date endDate = (Date)this.getModel().getValue(ENDDATE);
        if(beginDate == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择开始日期。",
                    "BankStatementDownloadEdit_4", "fi-cas-formplugin", new Object[0]));
            return false;

        }
        if(endDate == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择结束日期。",
                    "BankStatementDownloadEdit_5", "fi-cas-formplugin", new Object[0]));
            return false;
        }

        //开始日期>结束日期
        if(beginDate.after(endDate)){
            this.getView().showErrorNotification(ResManager.loadKDString("开始日期不能晚于结束日期。",
                    "BankStatementDownloadEdit_6", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        if("download".equals(op.getOperateKey())){
            OperationResult result = args.getOperationResult();
            // Nothing is reported for a failed download; the dialog stays open.
            if(result.isSuccess()){
                // The success ids list the operated record besides the statements saved, so one is
                // subtracted.
                int successCount= result.getSuccessPkIds().size()-1;
                // Failures are the ids with validation errors, and the count stays 0 when the
                // result has no validation data.
                int failCount = 0;
                ValidateResultCollection validateResult = result.getValidateResult();
                if (validateResult != null) {
                    HashSet<Object> errorPkIds = validateResult.getErrorPkIds();
                    if (errorPkIds != null) {
                        failCount = errorPkIds.size();
                    }
                }
                // 未选银行账户时按所选组织统计账户数
                int acctBankCount = 0;
                DynamicObjectCollection acctBanks = (DynamicObjectCollection) this.getModel()
                        .getValue(ACCOUNTBANK);
                // The count is either the accounts picked or every bd_accountbanks record owned by
                // the selected orgs. For example, with no account picked and two orgs owning 3 and
                // 2 accounts, the count is 5.
                if (!acctBanks.isEmpty()) {
                    acctBankCount = acctBanks.size();
                } else {
                    DynamicObjectCollection orgCol = (DynamicObjectCollection)this.getModel().getValue(ORG);
                    if(orgCol!=null){
                        // Each row of the multi-select org collection holds the org id under
                        // fbasedataid_id.
                        Set<Long> ids = orgCol.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        QFilter filter = new QFilter("org", "in", ids);
                        DynamicObject[] acctBank = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
                        acctBankCount = acctBank.length;
                    }
                }
                // The operation's own message is placed directly before the count summary in one
                // notification.
                String noCasInitTip = result.getMessage();
                String message = String.format(ResManager.loadKDString("共%1$s个银行账户，下载成功%2$s笔记录，失败%3$s笔记录。",
                        "BankStatementDownloadEdit_7", "fi-cas-formplugin", new Object[0]),acctBankCount, successCount, failCount);
                // The parent list is refreshed and shown the notification for 6000 ms before this
                // dialog closes, because this view disappears afterwards.
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().getParentView().showSuccessNotification(noCasInitTip + message,6000);
                this.getView().close();
                long time = System.currentTimeMillis() - beginTime;
                logger.info(String.format("下载成功%s笔对账单，耗时%sms", successCount, time));
            }
        }
    }

    /**
     * 设置组织和银行账户F7的过滤条件
     */
    private void setF7SelectListener() {
        BasedataEdit orgCtrl = this.getControl(ORG);
        //组织过滤 -- 有现金管理期初的组织
        DynamicObject[] objects = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,org.id", new QFilter[] {});
        // Built once when listeners are registered, holding the org id of each init record.
        List<Object> orgInitIds = Arrays.stream(objects).map(o -> o.get("org.id")).collect(Collectors.toList());

        // Each time the org picker opens, the app id comes from this form's app or falls back to
        // "cas". The candidate orgs are then limited to those the user is authorised for on
        // cas_bankstatement under the given permission item.
        orgCtrl.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            Long userId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            if(EmptyUtil.isNotEmpty(appId)){
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            //org+权限
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId,appId,"cas_bankstatement","4730fc9f000007ae");
            // retainAll narrows the captured list in place, so each opening starts from the result
            // of the previous one.
            orgInitIds.retainAll(orgIds);

            QFilter filter = new QFilter("id", "in", orgInitIds);
            showParameter.getListFilterParameter().setFilter(filter);
        });

        // 银行账户过滤
        BasedataEdit acctCtr = this.getControl(ACCOUNTBANK);
        // With orgs selected, the picker's filters are replaced by the usable-account filter for
        // those orgs and org isolation is turned off, so accounts show by the chosen orgs rather
        // than the picker's own org. With no orgs selected, the picker keeps its default filters.
        acctCtr.addBeforeF7SelectListener(evt ->{
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection orgCol = (DynamicObjectCollection)this.getModel().getValue(ORG);
            Set<Long> ids = orgCol.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(ids)){
                QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(ids);
                List<QFilter> filters = new ArrayList<>(1);
                filters.add(usableAccountFilter);

                showParameter.setIsolationOrg(false);
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });
    }
}
