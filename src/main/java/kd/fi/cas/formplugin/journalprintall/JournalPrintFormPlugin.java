/*
 * Prints a journal report one organization at a time, driven by ticks of a progress bar. A toolbar
 * click checks the print permission, whether a job is already running and the default template,
 * then sets the status to CREATE and starts the bar. Each tick of onProgress runs one step of a
 * state machine kept in the page cache under "printstatus". The steps are: split the cached
 * multi-org result into one cached dataset per org, then pop orgs from a queue and open one print
 * form per org. The status stays PRINTING until closedCallBack sees the print form close and sets
 * SINGLE_DONE. The state, the per-org map and the queue live in page cache entries, so they carry
 * from one tick to the next.
 */
package kd.fi.cas.formplugin.journalprintall;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.formplugin.BankJournalFormRpt;
import kd.fi.cas.formplugin.CashJournalFormRpt;
import kd.fi.cas.helper.PermissionHelper;

/**
 * 日记账多组织打印
 **/
public class JournalPrintFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Holds report query params and task results keyed by page id and control key; used both to
     * read the visible result and to register temporary page ids.
     */
    private final IReportCache reportCache = ReportCacheManager.getInstance().getCache();
    protected static final Log log = LogFactory.getLog(JournalPrintFormPlugin.class);

    /**
     * Map from org id to that org's cached dataset id and row count. getAllSingleOrgDS fills it
     * lazily from the page cache entry org2dataset, and initAllSingleOrgDS sets it directly.
     */
    private Map<Long, RowDataInfo> org2CacheID;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Without this listener no tick reaches onProgress, so the print state machine would never
        // advance.
        this.getProgressBar().addProgressListener(this);
    }

    private ProgressBar getProgressBar() {
        return this.getControl("multiorgsprint_bar");
    }

    /**
     * toolbar的点击事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        //取itemKey判断是点击哪个按钮tab
        String key = evt.getItemKey();
        log.info("JournalPrintFormPlugin.itemclick.key:" + this.getView().getEntityId());
        // The outer test ignores case but the argument uses exact equals, so a key such as
        // "PrintBar" enters here with isPrintAll false and prints only the shown result.
        if ("printbar".equalsIgnoreCase(key)) {
            this.doMultiOrgPrint("printbar".equals(key), this.getView().getEntityId());
        }
        if ("clearprintstatus".equalsIgnoreCase(key)) {
            // Setting ALL_DONE makes isPrintJobWorking false, so a stuck job stops blocking a new
            // print, and a running bar stops on its next tick.
            this.changePrintStatus(PrintStatus.ALL_DONE);
        }
    }

    /**
     * 获取指定动态表单在指定应用中，用户拥有指定动作权限的所有组织
     *
     * @param entityId
     * @param permType
     * @return
     */
    private HasPermOrgResult getAllPermOrgs(String entityId, String permType) {
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        // Asks the permission service for the current user's orgs in the cas app that have the
        // given permission item on this entity.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "10", appId, entityId, permType);
    }

    /**
     * 校验当前用户是否拥有部分组织下的"打印"权限
     *
     * @param selectOrgs
     * @return true:用户拥有选中所有组织的"日记账"的"打印"权限 ｜ false:否
     */
    private boolean checkOrgsPerm(String formId, Set<Long> selectOrgs) {
        // If the user has permission on all orgs, selectOrgs is left untouched and the result is
        // true. Otherwise the permitted orgs are removed from the caller's set in place, and any
        // org left over is reported.
        HasPermOrgResult allPermOrgs = getAllPermOrgs(formId, "4730fc9e000000ac");
        if (!allPermOrgs.hasAllOrgPerm()) {
            Set<Long> permOrgs = new HashSet<>(allPermOrgs.getHasPermOrgs());
            selectOrgs.removeAll(permOrgs);
            if (selectOrgs.size() > 0) {
                // Looks up the names of the orgs still in the set and joins them, e.g. two orgs
                // become "A, B" in the error message.
                String orgNameStr = QueryServiceHelper.query("bos_org", "name", new QFilter("id", "in", selectOrgs).toArray()).stream().map(dyo -> dyo.getString("name")).collect(Collectors.joining(", "));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无组织【%s】日记账”的“打印”权限，请联系管理员", "JournalPrintFormPlugin_01", "fi-cas-formplugin"), orgNameStr));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查模板是不是新模板
     *
     * @param templateId
     * @return
     */
    private boolean checkIsNewTemplate(Object templateId) {
        // The template is looked up in the first table, then the second; one recorded as old in
        // the first stays old unless the second records it.
        boolean isNew = isNewTemplateType("bos_manageprinttpl", templateId);
        // The exists test is needed because isNewTemplateType returns true when no record is
        // found; without it, a template absent from the second table would count as new.
        if (!isNew) {
            isNew = QueryServiceHelper.exists("bas_manageprinttpl", new QFilter("printtplid", "=", templateId).toArray())
                    && isNewTemplateType("bas_manageprinttpl", templateId);
        }
        return isNew;
    }

    /**
     * 检查模板是不是新模板，未找到模板时视为新模板
     *
     * @param formId
     * @param templateId
     * @return
     */
    private boolean isNewTemplateType(String formId, Object templateId) {
        QFilter qf = new QFilter("printtplid", "=", templateId);
        DynamicObject defaultObj = QueryServiceHelper.queryOne(formId, "type", qf.toArray());
        if (defaultObj != null) {
            // Only type "B", in any case, counts as new; any other type returns false.
            return "B".equalsIgnoreCase(defaultObj.getString("type"));
        }
        return true;
    }

    /**
     * 打印按钮点击
     */
    private void doMultiOrgPrint(Boolean isPrintAll, String formId) {
        try {
            List<Long> orgValue = this.getOrgValue();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The print-all permission is checked only against the first selected org. An empty
            // selection makes get(0) throw, which the catch below turns into ALL_DONE before
            // rethrowing.
            boolean hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), orgValue.get(0), appId, formId, "4FSLZMX5JTT1");
            if (!hasPermission) {
                String caption = this.getView().getFormShowParameter().getCaption();
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“打印所有”权限，请联系管理员。", "JournalPrintFormPlugin_08", "fi-cas-formplugin"), caption));
                return;
            }
            // A non-null status other than ALL_DONE means an earlier run has not finished, so a
            // second run is refused.
            if (this.isPrintJobWorking()) {
                this.getView().showTipNotification(ResManager.loadKDString("打印任务正在进行中，请稍后", "JournalPrintFormPlugin_03", "fi-cas-formplugin"));
                return;
            }
            Object defaultTemplateId = JournalPrintHelper.getDefaultTemplateId(formId);
            // 判断模板类型B是新模板
            if (!checkIsNewTemplate(defaultTemplateId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请将打印设置为模板类型为新模板的打印模板后，再使用打印所有功能", "JournalPrintFormPlugin_04", "fi-cas-formplugin"));
                return;
            }

            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "JournalPrintFormPlugin_05", "fi-cas-formplugin"));
                return;
            }
            log.info("JournalPrintFormPlugin.doMultiOrgPrint.templateId:{}.", defaultTemplateId.toString());
            // Stored as "true" or "false"; doSingleOrgResultInit reads it back with
            // Boolean.parseBoolean to choose between a fresh full query and the shown result.
            this.getReportPageCache().put("isprintall", isPrintAll.toString());
            // The status must be set before the bar starts, so that the first tick sees CREATE.
            this.changePrintStatus(PrintStatus.CREATE);
            this.getProgressBar().start();
        } catch (Exception e) {
            // Resets the status so that a failed start does not leave isPrintJobWorking returning
            // true.
            this.changePrintStatus(PrintStatus.ALL_DONE);
            log.info("doMultiOrgPrint:" + e.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 获取组织的值
     *
     * @return
     */
    private List<Long> getOrgValue() {
        String orgField = "org";
        String orgType = "";
        if ("cas_bankjournalformrpt".equalsIgnoreCase(this.getView().getEntityId())) {
            // Only the bank journal report has the queryorgtype field; every other entity keeps
            // orgField as "org".
            orgType = this.getModel().getValue("queryorgtype").toString();
        }
        if ("openorg".equalsIgnoreCase(orgType)) {
            orgField = "openorg";
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(orgField);
        // Each entry of the multi-basedata field gives one org id through fbasedataid_id, in the
        // field's order.
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 打印的进度监听
     *
     * @param progressEvent
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        try {
            log.info("onProgress.status:{}.", this.printStatus());
            // Each tick does one step: CREATE becomes WAITING_INIT, WAITING_INIT splits the data
            // and becomes DONE_INIT, and DONE_INIT or SINGLE_DONE prints the next org and becomes
            // PRINTING. PRINTING has no case, so ticks idle until closedCallBack sets SINGLE_DONE.
            switch (this.printStatus()) {
                case CREATE:
                    // Passing -1 as the total skips the message, so this call only forwards this
                    // view's pending actions.
                    this.showOrgProgress(this.getView().getPageId(), -1, -1, null);
                    this.changePrintStatus(PrintStatus.WAITING_INIT);
                    break;
                case WAITING_INIT:
                    this.initAllSingleOrgDS();
                    this.changePrintStatus(PrintStatus.DONE_INIT);
                    break;
                case DONE_INIT:
                case SINGLE_DONE:
                    this.moveToNextOrg();
                    break;
                case ALL_DONE:
                    this.getProgressBar().stop();
                    break;
            }
        } catch (Exception e) {
            // Any failure ends the run, so the next tick stops the bar instead of retrying.
            this.changePrintStatus(PrintStatus.ALL_DONE);
            log.info("onProgress:" + e.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 通知给到前端 进度
     *
     * @param totalNum
     * @param doneNum
     */
    private void showOrgProgress(String printPageID, int totalNum, int doneNum, String orgName) {
        Integer duration = 5000;
        IFormView printView = this.getView().getView(printPageID);
        // doneNum is zero-based: with 3 orgs, the first printed org has doneNum 0 and shows as "1"
        // of 3.
        if (totalNum != -1) {
            printView.showSuccessNotification(String.format(ResManager.loadKDString("正在打印%1$s组织的日记账（第%2$s家/共%3$s家）", "JournalPrintFormPlugin_06", "fi-cas-formplugin"), orgName, doneNum + 1, totalNum), duration);
        }
        // Sends the actions queued on the print view, including the notification, through this
        // view.
        this.getView().sendFormAction(printView);
    }


    /**
     * 获取结果集
     *
     * @return 按组织切割好的结果集
     */
    private Map<Long, RowDataInfo> getAllSingleOrgDS() {
        if (this.org2CacheID == null) {
            // The TypeReference makes fastjson rebuild Long keys and RowDataInfo values from the
            // JSON written by initAllSingleOrgDS.
            this.org2CacheID = JSON.parseObject(this.getReportPageCache().get("org2dataset"), new TypeReference<Map<Long, RowDataInfo>>() {
            });
        }
        return this.org2CacheID;
    }

    /**
     * 获取结果集
     *
     * @return 切割好的结果集
     */
    private Map<Long, RowDataInfo> initAllSingleOrgDS() {
        this.org2CacheID = this.doSingleOrgResultInit();
        // The page cache copy lets later ticks rebuild the map through getAllSingleOrgDS when the
        // field is null.
        this.getReportPageCache().put("org2dataset", SerializationUtils.toJsonString(org2CacheID));
        return org2CacheID;
    }

    /**
     * 初始化查询好的多组织DS 切割成单组织的结果集
     *
     * @return
     */
    private Map<Long, RowDataInfo> doSingleOrgResultInit() {
        ReportList reportList = this.getControl("reportlistap");
        ReportListModel reportModel = (ReportListModel) reportList.getReportModel();
        // 如果是打印所有
        if (Boolean.parseBoolean(this.getReportPageCache().get("isprintall"))) {
            // Print-all replaces the shown model with one whose result comes from a new query
            // under a temporary page id.
            reportModel = this.getExportAllReportModel(reportList);
        } else {
            TreeView reportTree = this.getControl("reporttreeap");
            if ((reportTree != null)) {
                List<String> ids = reportTree.getTreeState().getSelectedNodeId();
                // A first selected tree node with id "0" ends the run with a no-data error.
                if (!ids.isEmpty() && ids.get(0).equals("0")) {
                    this.changePrintStatus(PrintStatus.ALL_DONE);
                    throw new KDBizException(ResManager.loadKDString("没有需要打印的数据", "JournalPrintFormPlugin_07", "fi-cas-formplugin"));
                }
            }
        }
        // Reads the finished multi-org result by the model's page id and list control key.
        ReportTaskResult multiOrgResult = this.reportCache.getReportTaskResult(reportModel.getPageId(), reportModel.getCtrlId());
        return this.splitToSingleOrgDS(multiOrgResult);
    }

    /**
     * 将批量查询结果 切割成单组织的结果集
     *
     * @return
     */
    private Map<Long, RowDataInfo> splitToSingleOrgDS(ReportTaskResult multiOrgResult) {
        if (multiOrgResult != null) {
            DataSet multiOrgDS = Algo.getCacheDataSet(multiOrgResult.getResultId()).toDataSet(Algo
                    .create(this.getClass().getSimpleName() + "#getMultiOrgResult"), false);
            if (multiOrgDS.hasNext()) {
                Map<Long, RowDataInfo> res = new HashMap<>();
                // -1 marks that no org has been seen yet; the first row replaces it.
                Long curOrg = -1L;
                // 每一个组织生成一个cacheID给页面
                int count = 0;
                CachedDataSetBuilder builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(), CacheHint.getDefault());
                // Assumes rows of one org are adjacent. For orgids 1,1,2,2,2 this gives {1: (cache
                // A, 2 rows), 2: (cache B, 3 rows)}. If an org appears again after another org,
                // its later run overwrites the earlier entry.
                for (Row row : multiOrgDS) {
                    Long nextOrg = row.getLong("orgid");
                    if (curOrg == -1L) {
                        curOrg = nextOrg;
                    }
                    // On an org change, the finished org's rows are built into a cached dataset,
                    // and a fresh builder starts for the next org.
                    if (!curOrg.equals(nextOrg)) {
                        res.put(curOrg, this.getRowDataInfo(builder.build().getCacheId(), count));
                        builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(), CacheHint.getDefault());
                        curOrg = nextOrg;
                        count = 0;
                    }
                    builder.append(((AbstractRow) row).persist());
                    count++;
                }
                // The last org has no following change, so its builder is closed here.
                res.put(curOrg, this.getRowDataInfo(builder.build().getCacheId(), count));
                multiOrgDS.close();
                return res;
            }
            multiOrgDS.close();
        }
        // A missing result or one with no rows ends the run with a no-data error.
        this.changePrintStatus(PrintStatus.ALL_DONE);
        throw new KDBizException(ResManager.loadKDString("没有需要打印的数据", "JournalPrintFormPlugin_07", "fi-cas-formplugin"));
    }

    /**
     * 构建RowDataInfo
     *
     * @param cacheId
     * @param count
     * @return
     */
    private RowDataInfo getRowDataInfo(String cacheId, Integer count) {
        RowDataInfo rowDataInfo = new RowDataInfo();
        rowDataInfo.setCacheId(cacheId);
        rowDataInfo.setCount(count);
        return rowDataInfo;
    }

    /**
     * 为打印所有提交查询任务，返回使用临时pageID的报表模型
     *
     * @param reportList
     * @return
     */
    private ReportListModel getExportAllReportModel(ReportList reportList) {
        ReportQueryParam queryParam = reportList.getReportModel().getReportQueryParam();
        ReportList list = this.getControl("reportlistap");
        String acctIds = JournalPrintHelper.getLeftNodesFromCache(queryParam);
        // When the left-tree cache yields no account nodes, the ids are rebuilt from the query
        // param by the report class matching this entity.
        if ("cas_cashjournalformrpt".equalsIgnoreCase(this.getView().getEntityId()) && StringUtils.isBlank(acctIds)) {
            acctIds = new CashJournalFormRpt().buildNodeIdStr(queryParam);
        }
        if ("cas_bankjournalformrpt".equalsIgnoreCase(this.getView().getEntityId()) && StringUtils.isBlank(acctIds)) {
            acctIds = new BankJournalFormRpt().buildNodeIdStr(queryParam);
        }
        if (StringUtils.isBlank(acctIds)) {
            // With no account ids no task is submitted, and a blank model is returned.
            return new ReportListModel();
        }
        String tempPageId = Uuid16.create().toString();
        // Registers the current query param under a new page id, so the full query does not
        // overwrite the shown result.
        this.reportCache.setReportQueryParam(tempPageId, queryParam);
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        // This changes the page id of the list's own model object, which is then returned.
        reportModel.setPageId(tempPageId);
        // The task runs at once under the temporary page id, since its result is read right after.
        list.setAsynQuery(false);
        log.info("getExportAllReportModel.submitTask.begin");
        list.submitTask(queryParam, acctIds);
        log.info("getExportAllReportModel.submitTask.end");
        return reportModel;
    }

    /**
     * 获取当前pageID的pagecache
     *
     * @return 获取当前pageID的pagecache
     */
    private IPageCache getReportPageCache() {
        return this.getPageCache();
    }

    /**
     * 获取 组织ID 队列
     *
     * @return 未打印的组织ID队列
     */
    private Queue<Long> getOrgQueue(Map<Long, RowDataInfo> allSingleOrgDS) {
        Queue<Long> orgQueue;
        // The queue is built from the map keys only on the first org (DONE_INIT), so its order
        // follows the map's key order, not the dataset order; later calls read the stored copy.
        if (this.printStatus() == PrintStatus.DONE_INIT) {
            orgQueue = new LinkedList<>(allSingleOrgDS.keySet());
            this.getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(orgQueue));
        } else {
            String orgQueueStr = this.getReportPageCache().get("orgsReadyForPrint");
            orgQueue = (Queue<Long>) SerializationUtils.deSerializeFromBase64(orgQueueStr);
        }
        return orgQueue;
    }

    /**
     * 缓存未打印的 组织ID 队列
     *
     * @param queue
     */
    private void cacheOrgQueue(Queue<Long> queue) {
        this.getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(queue));
    }

    /**
     * 将当前组织的结果集打印出来，并申请更新进度
     */
    private void moveToNextOrg() {
        Map<Long, RowDataInfo> allSingleOrgDS = this.getAllSingleOrgDS();
        // 获取未打印组织ID队列
        Queue<Long> orgQueue = this.getOrgQueue(allSingleOrgDS);
        // An empty map or an exhausted queue finishes the run; the next tick then stops the bar.
        if (allSingleOrgDS.isEmpty() || orgQueue.isEmpty()) {
            this.changePrintStatus(PrintStatus.ALL_DONE);
            log.info("moveToNextOrg.isempty.");
            return;
        }
        // 弹出一个组织
        Long nextOrg = orgQueue.poll();
        // The shortened queue is stored before printing, so the next SINGLE_DONE tick continues
        // with the following org.
        this.cacheOrgQueue(orgQueue);
        // 获取替换结果集的单据
        DynamicObject orgDyo = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name", new QFilter("id", "=", nextOrg).toArray());
        // 获取弹出组织的名称
        String orgName = orgDyo.getLocaleString("name").getLocaleValue();
        // 调用打印方法 并获取打印界面的 pageID 用来刷新进度条
        String printPageID = this.executePrint(orgDyo);
        // After the poll the queue excludes this org, so for 3 orgs with 2 left, doneNum is 3 - 2
        // - 1 = 0.
        this.showOrgProgress(printPageID, allSingleOrgDS.size(), allSingleOrgDS.size() - orgQueue.size() - 1, orgName);
        // PRINTING leaves the following ticks idle until the print form closes.
        this.changePrintStatus(PrintStatus.PRINTING);
    }


    /**
     * 打印当前组织
     *
     * @param orgDyo 待打印的组织
     * @return 打印界面的pageID
     */
    private String executePrint(DynamicObject orgDyo) {
        // 获取当前组织的信息【rowcount cacheID】
        RowDataInfo dataInfo = this.getAllSingleOrgDS().get(orgDyo.getLong("id"));
        // 获取当前组织的数据量
        Integer rowCount = dataInfo.getCount();
        // 获取主单据名称
        String formId = this.getView().getEntityId();
        // 获取默认的模板ID
        Object defaultTemplateId = JournalPrintHelper.getDefaultTemplateId(formId);
        // 获取pageID 用来替换DS
        ReportView reportView = (ReportView) this.getView();
        String reportPageID = reportView.getPageId();
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        String tmpModelPageID = Uuid16.create().toString();
        ReportQueryParam tmpParam = reportView.getQueryParam();
        // Points the org filter at this org, then registers the param under a new temporary page
        // id.
        tmpParam.getFilter().getFilterItem("org").setValue(orgDyo);
        cache.setReportQueryParam(tmpModelPageID, tmpParam);
        // 替换结果集
        String cacheID = dataInfo.getCacheId();
        // The temporary result reuses this view's report columns but swaps in this org's cached
        // dataset, so the print reads only that org's rows.
        List<AbstractReportColumn> exportColumns = cache.getReportTaskResult(reportPageID, "reportlistap").getReportColumns();
        cache.setReportTaskResult(tmpModelPageID, "reportlistap", new ReportTaskResult(cacheID, exportColumns));

        // The extra params carry the temporary page id as pageIDForPrint and a printAll flag; a
        // copy is also kept in the page cache under extParam.
        JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageIDForPrint", tmpModelPageID).registerContext("printAll", true).getSource();
        getReportPageCache().put("extParam", extParam.toJSONString());
        // The row count is that org's count from the split. This plugin is passed along, and
        // closedCallBack reacts when action id printFormClose arrives.
        return ShowBosPrintingProgress.showProgressFormV2(rowCount, formId, reportPageID, defaultTemplateId, "", reportView, extParam, this);
    }

    /**
     * 监听打印界面关闭后的操作
     *
     * @param e 打印界面关闭后传递的数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("printFormClose".equals(e.getActionId())) {
            // SINGLE_DONE lets the next tick print the next org.
            this.changePrintStatus(PrintStatus.SINGLE_DONE);
            // 备份 query 参数
            ReportQueryParam queryParam = ((ReportView) getView()).getQueryParam();
            // Saves the view's current query param under its own page id again after executePrint
            // has set that param's org filter.
            ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
        }
    }

    private void changePrintStatus(PrintStatus status) {
        // Stored by enum name, so printStatus can restore it with valueOf.
        this.getReportPageCache().put("printstatus", status.name());
    }

    private PrintStatus printStatus() {
        // valueOf throws when no status has been stored; isPrintJobWorking checks for null before
        // calling this.
        return PrintStatus.valueOf(this.getReportPageCache().get("printstatus"));
    }

    /**
     * 是否还有打印任务在进行中
     *
     * @return
     */
    private Boolean isPrintJobWorking() {
        return (this.getReportPageCache().get("printstatus") != null) && this.printStatus() != PrintStatus.ALL_DONE;
    }

    /**
     * Holds one org's cached dataset id and row count. It is written as JSON into the page cache
     * and read back through its setters.
     */
    static class RowDataInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String cacheId;
        private Integer count;

        /**
         * @return the cacheId
         */
        public String getCacheId() {
            return this.cacheId;
        }

        /**
         * @param cacheId the cacheId to set
         */
        public void setCacheId(String cacheId) {
            this.cacheId = cacheId;
        }

        /**
         * @return the count
         */
        public Integer getCount() {
            return this.count;
        }

        /**
         * @param count the count to set
         */
        public void setCount(Integer count) {
            this.count = count;
        }

    }

    /**
     * The run goes CREATE, WAITING_INIT, DONE_INIT, PRINTING, then SINGLE_DONE and PRINTING for
     * each further org, and ends at ALL_DONE, which is also the reset value after any failure.
     */
    private enum PrintStatus {
        // 刚开始从页面点击打印过来
        CREATE,
        // 等待切割单组织结果集
        WAITING_INIT,
        // 批量结果集切割完毕
        DONE_INIT,
        // 正在打印一家组织
        PRINTING,
        // 一家组织的打印完成
        SINGLE_DONE,
        // 全部打印完成
        ALL_DONE,

    }
}
