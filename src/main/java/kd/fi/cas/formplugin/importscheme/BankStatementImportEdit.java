/*
 * Runs a wizard that turns uploaded bank statement spreadsheets into saved statements. For each
 * file, it finds the enabled import scheme and bank account that fit, fills one header row, and
 * adds one detail row per data line. Files come from the attachment panel. afterUpload recognizes
 * one new file and distinguish recognizes all files; both go through recognizeExcel, which reads
 * .xls with POI and any other file with ExcelReader. Each file gets a tip and a level, and the
 * header rows are then sorted by that level. The import operation checks amounts, then inside one
 * transaction saves new manual statements or overwrites matched statements. The saved ids are kept
 * in the page cache under each file's uid, where showBillEdit and closedCallBack read them.
 */
package kd.fi.cas.formplugin.importscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.BankStatementDownloadEdit;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <h3>银行对账单导入插件</h3>
 */
public class BankStatementImportEdit extends BillEditPlugin implements UploadListener {
    /**
     * Log entries from this plugin go out under the BankStatementDownloadEdit logger category, not
     * under this class.
     */
    private final static Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);
    /**
     * Header entry: one row per uploaded file, holding the found org, account, currency, scheme,
     * period, balances, error tip and level, and the file's uid.
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * Detail sub-entry under each ENTRY_ENTITY row, with one row per data line read from that
     * file.
     */
    private final static String SUB_ENTRY_ENTITY = "subentryentity";
    /**
     * Result entry on the last wizard page; createImportResultEntry adds one row per file, and its
     * column keys are the header field keys plus one trailing character.
     */
    private final static String ENTRY_ENTITY1 = "entryentity1";
    /**
     * Key of the scheme field on each header row; accountBankChanged reads and writes it, while
     * propertyChanged matches the same key as a literal.
     */
    private final static String IMPORT_SCHEME = "ankstaimpsche";// 银行对账单导入方案
    /**
     * Page-cache key for a JSON object that maps each file uid to the comma-joined primary keys
     * saved for that file.
     */
    private static String CACHE_BANKSTATEMENT_DATA = "bank_statement_cache";
    /**
     * 错误等级
     * 1:导入成功
     * 0:导入成功，有告警
     * -1:导入失败
     */
    private static Map<String, String> ERROR_TIPS_VALUE = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // 导入成功时提示为空
            put("", "1");
            put(ResManager.loadKDString("存在多个导入方案，请选择", "BankStatementImportEdit_4", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("未匹配到导入方案。", "BankStatementImportEdit_5", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("导入方案与导入文件不匹配。", "BankStatementImportEdit_6", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("文件数据未解析。", "BankStatementImportEdit_7", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("导入的期间范围内已存在数据。", "BankStatementImportEdit_8", "fi-cas-formplugin", new Object[0]), "-1");
            // The balance mismatch is the only tip at level 0, so it is the only way a file ends
            // up in warn_rows and shows as a warning.
            put(ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额。", "BankStatementImportEdit_9", "fi-cas-formplugin", new Object[0]), "0");
            put(ResManager.loadKDString("无法读取文件，请检查文件。", "BankStatementImportEdit_10", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("不支持同一银行账号重复识别", "BankStatementImportEdit_12", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("金额为空或格式不正确,请检查", "BankStatementImportEdit_14", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("日期/时间为空或格式不正确,请检查", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]), "-1");
            put(ResManager.loadKDString("银行对账单的借贷金额不合法,不能导入。", "BankStatementImportEdit_16", "fi-cas-formplugin", new Object[0]), "-1");
        }
    };

    /**
     * Date patterns tried in order by stringToDate on the text before the first whitespace;
     * formatTime also joins them with TIME_FORMATER into date-time patterns.
     */
    private static String[] dateFormat = new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
    /**
     * Time-only patterns that formatTime tries first; the list order decides which pattern wins
     * when more than one could parse a value.
     */
    private static final String[] TIME_FORMATER = new String[]{"HH:mm:ss", "HHmmss", "HH:mm", "HHmm"};
    /**
     * Latest business, rate or transaction date that is accepted; a later date raises the same
     * date-format error as a date that does not parse.
     */
    private static final Date MAX_DATE = DateUtils.stringToDate("9999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

    /**
     * Wires the buttons, the toolbar upload and the three F7 filters; "import" is registered as a
     * click key too, but the import work runs in afterDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        // 按钮关闭，识别银行对账单，上一步
        this.addClickListeners("cancel", "distinguish", "prev", "import");
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
        // 添加ItemClickListener
        toolbar.addItemClickListener(this);
        this.initOrgF7();
        // 初始话开户银行F7
        this.initAccountBankF7();
        this.initCurrencyF7();
    }


    /**
     * Limits the org picker to the bank orgs the current user is authorized for on
     * cas_bankstatement; the list is worked out again each time the picker opens.
     */
    private void initOrgF7() {
        BasedataEdit f7 = this.getView().getControl("org");
        f7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // 所属组织可选范围根据“cas_bankstatement”数据中心进行隔离
            List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range", orgList);
        });
    }

    /**
     * 初始话开户银行F7
     */
    private void initAccountBankF7() {
        // Each time the account picker opens, it shows only accounts usable by the chosen org (org
        // id -99999 when no org is chosen). It leaves out virtual accounts and any account already
        // on a header row, so one account cannot be picked for two files.
        BasedataEdit acctCtr = getControl("accountbank");
        acctCtr.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // 设置开户银行列表过滤条件
            DynamicObject org = (DynamicObject) this.getValue("org");
            QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(org != null ? org.getLong("id") : -99999L);
            List<QFilter> qFilterArrayList = new ArrayList<>(2);
            Collections.addAll(qFilterArrayList, usableAccountFilter);
            // 过滤虚拟账户
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            //过滤已引入的开户银行行银行
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<Long> ids = entryEntity.stream().map(c -> c.getLong("accountbank.id")).collect(Collectors.toList());
            qFilterArrayList.add(new QFilter("id", QCP.not_in, ids));
            // 适配多组织，支持跨公司及本公司等授权使用的卡户
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(qFilterArrayList);
        });
    }


    /**
     * Limits the currency picker to enabled currencies and, once the header account is set, to the
     * currency ids AccountBankHelper returns for that account.
     */
    private void initCurrencyF7() {
        BasedataEdit currencyF7 = getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", QCP.equals, "1");
            DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
            if(accountBank != null){
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(accountBank.getLong("id"));
                //银行账户对应账号内币种可改
                qFilter = qFilter.and(new QFilter("id",QCP.in,currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Stores the pending attachment metadata in the page cache as JSON, because afterUpload gets
     * only the URLs and has to merge them back into these maps.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        this.getPageCache().put("attachInfos", SerializationUtils.toJsonString(attachInfos));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        // Only the upload_file callback is handled; for any other key, nothing happens beyond the
        // interface's default afterUpload.
        if ("upload_file".equals(callbackKey)) {
            // 上传对账文件
            Object[] urls = evt.getUrls();
            if (EmptyUtil.isEmpty(urls)) {
                // 上传失败
                return;
            }
            String jsonString = this.getPageCache().get("attachInfos");
            List<Map<String, Object>> attachInfos = SerializationUtils.fromJsonStringToList(jsonString, Map.class);
            // Each stored map gets urls[0], a success status, the uploader's user id and the
            // current time in milliseconds before it is added to the attachment panel.
            for (Map<String, Object> map : attachInfos) {
                map.put("url", urls[0]);
                map.put("status", "success");
                // 添加用户信息
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime", System.currentTimeMillis());
            }
            // 同名文件覆盖
            String newAttacheName = (String) attachInfos.get(0).get("name");
            AttachmentPanel panel = this.getControl("attachmentpanelap");
            List<Map<String, Object>> oldAttachInfos = panel.getAttachmentData();
            for (Map<String, Object> oldAttachInfo : oldAttachInfos) {
                String oldAttacheName = (String) oldAttachInfo.get("name");
                if (oldAttacheName.equals(newAttacheName)) {
                    panel.remove(oldAttachInfo);
                }
            }
            panel.upload(attachInfos);
            this.getView().updateView("attachmentpanelap");
            // 上传成功后，自动单个识别文件。
            Optional<Map<String, Object>> attachInfoOptional = panel.getAttachmentData().stream().filter(c -> newAttacheName.equals(c.get("name"))).findFirst();
            if (attachInfoOptional.isPresent()) {
                // beginInit and endInit wrap the bulk model writes, and the header grid is
                // refreshed once afterwards.
                this.getModel().beginInit();
                DynamicObject[] importSchemes = findImportSchemes();
                Map<String, Object> paramMap = new HashMap<>(3);
                paramMap.put("error_rows", new ArrayList<>(2));
                paramMap.put("success_rows", new ArrayList<>(2));
                paramMap.put("warn_rows", new ArrayList<>(2));
                recognizeExcel(importSchemes, attachInfoOptional.get(), paramMap);
                this.sortEntryEntity(paramMap);
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Closes the form only when the user answers Yes to the prompt that cancel raises when
        // files are already uploaded.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_close".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // "cancel" and "prev" share previous(), which on the first tab falls through to cancel's
        // confirmation; distinguish recognizes every file and moves to the next tab.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "distinguish":
                // 识别银行对账单
                distinguish();
                break;
            case "cancel":
            case "prev":
                previous();
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the return from the manual statement form that showBillEdit opens under action
        // id barnew; an empty return, for example when the form is closed without data, leaves the
        // row unchanged.
        String actionId = closedCallBackEvent.getActionId();
        if ("barnew".equals(actionId)) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (EmptyUtil.isEmpty(callBackData)) {
                return;
            }
            int row = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY1);
            // The returned keys follow the manual statement's own field names (beginbalanceamt,
            // endbalanceamt, debitamounttotal and so on) and are written into the current result
            // row's columns.
            setValue("accountbank1", callBackData.get("accountbank"), row);
            setValue("currency1", callBackData.get("currency"), row);
            setValue("init_balance1", callBackData.get("beginbalanceamt"), row);
            setValue("last_balance1", callBackData.get("endbalanceamt"), row);
            setValue("total_debitamount1", callBackData.get("debitamounttotal"), row);
            setValue("total_creditamount1", callBackData.get("creditamounttotal"), row);
            setValue("deal_count1", callBackData.get("countbalanceamt"), row);
            // 更新缓存数据中的ID值
            JSONObject jsonObject = this.getBankStatementPkIdCache();
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRY_ENTITY1, row);
            // The key is the result row's uid1, which createImportResultEntry copied from the file
            // uid, so the file's cached id list is replaced by the returned addKey.
            jsonObject.put(dynamicObject.getString("uid1"), callBackData.get("addKey"));
            this.setBankStatementPkIdCache(jsonObject.toJSONString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The import runs only after the platform operation succeeded; select_edit, the action on
        // a result row, opens that file's manual statement instead.
        if ("import".equals(operateKey)) {
            // 导入前校验
            if (args.getOperationResult().isSuccess()) {
                // 数据校验
                boolean validateFlag = this.validateBankStament();
                // validateBankStament returns true when it found a problem, so true means stop
                // here after its notification, without saving or moving on.
                if (validateFlag) {
                    return;
                }
                // 新建事务，保证更新原子性
                try (TXHandle tx = TX.required()) {
                    try {
                        this.importBankStatement();
                    } catch (Exception ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }
                // 处理完成后，进入下一页
                this.next();
            }
        } else if ("select_edit".equals(operateKey)) {
            // 进入银行对账单编辑界面
            this.showBillEdit();
        }

    }

    private boolean validateBankStament() {
        // Checks files in header-row order and stops at the first file that has a detail row with
        // both debit and credit empty by CasHelper.isEmpty; the message gives that file's position
        // counted from 1.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObjectCollection collection =  dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            Optional<DynamicObject>  dyObjectOptional = collection.stream().filter(c->
                    CasHelper.isEmpty(c.getBigDecimal("debitamount")) && CasHelper.isEmpty(c.getBigDecimal("creditamount"))
            ).findFirst();
            if (dyObjectOptional.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个文件：借方金额与贷方金额不能同时为空", "BankStatementImportEdit_13", "fi-cas-formplugin", new Object[0]), i+1));
                return true;
            }
        }
        return false;
    }

    /**
     * 导入银行对账单
     * 未设置唯一标识时新增，设置了唯一标识时按唯一标识覆盖已有数据
     */
    private void importBankStatement() {
        // failcount counts only level -1 files; the summary label shows size minus failcount as
        // successes, so files with a balance warning count as imported.
        int failcount = 0;
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        JSONObject jsonObject = this.getBankStatementPkIdCache();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // 1:导入成功
            // -1:导入失败
            if ("-1".equals(dynamicObject.getString("error_level"))) {
                dynamicObject.set("init_balance", null);
                dynamicObject.set("last_balance", null);
                dynamicObject.set("total_debitamount", null);
                dynamicObject.set("total_creditamount", null);
                dynamicObject.set("deal_count", null);
                createImportResultEntry(dynamicObject);
                failcount++;
                continue;
            }
            // uniquefiled holds a comma-separated list of statement field names; when it is blank,
            // the whole file is inserted as one new manual statement.
            DynamicObject bankstatementImportScheme = dynamicObject.getDynamicObject("ankstaimpsche");
            String uniqueField = bankstatementImportScheme.getString("uniquefiled");
            List<Object> successPkIds = new ArrayList<>(2);
            logger.info("begin insert/update bankstatement : {}", uniqueField);
            if (StringUtils.isBlank(uniqueField)) {
                // 如果唯一标识未设值=>则执行插入操作
                successPkIds = insertBankStatements(dynamicObject);
            } else {
                String[] uniqueFields = uniqueField.split(",");
                // Blank pieces are dropped and the rest are used as they are, without trimming;
                // for example 'accountbank, ,bizdate' gives [accountbank, bizdate].
                List<String> uniqueFieldList = Arrays.stream(uniqueFields).filter(c -> StringUtils.isNotBlank(c)).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(uniqueFieldList)) {
                    // 如果唯一标识未设值=>则执行插入操作
                    successPkIds = insertBankStatements(dynamicObject);
                } else {
                    // 先根据条件查询记录
                    DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
                    // sortno为空，生成序号
                    List<Long> sortNoList = subEntryEntity.stream().map(sub -> sub.getLong("sortno")).filter(c -> c != 0).collect(Collectors.toList());
                    boolean needReSort = sortNoList.size() < 1;
                    long count = 0;
                    for (DynamicObject entity : subEntryEntity) {
                        // Starts from a 1 = 1 filter and adds one equality per unique field:
                        // accountbank and currency come from the header row, any other field from
                        // this detail row's value.
                        QFilter qFilter = new QFilter("1", QCP.equals, 1);
                        uniqueFieldList.stream().forEach(property -> {
                            if ("accountbank".equals(property)) {
                                qFilter.and("accountbank", QCP.equals, dynamicObject.getDynamicObject("accountbank").getLong("id"));
                            } else if ("currency".equals(property)) {
                                qFilter.and("currency", QCP.equals, dynamicObject.getDynamicObject("currency").getLong("id"));
                            } else {
                                qFilter.and(property, QCP.equals, entity.get(property));
                            }
                        });
                        // First fetches only the ids that match, then loads those statements again
                        // in full by id, so every field the overwrite sets is present.
                        DynamicObject[] bankStatements = BusinessDataServiceHelper.load("cas_bankstatement", "id,ischeck,isarchive", new QFilter[]{qFilter});
                        Long[] pkIds = Arrays.stream(bankStatements).map(c -> c.getLong("id")).toArray(Long[]::new);
                        bankStatements = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
                        for (DynamicObject bankStatement : bankStatements) {
                            // A matched statement that is already ticked (ischeck) or archived
                            // stops the whole import with an exception, which rolls back the
                            // transaction.
                            if (bankStatement.getBoolean("ischeck") || bankStatement.getBoolean("isarchive")) {
                                throw new KDBizException(ResManager.loadKDString("数据不允许被覆盖，对账单已被勾对或已归档。", "BankStatementDefaultValueDealOp_0", "fi-cas-formplugin", new Object[0]));
                            }
                            // 修改
                            bankStatement.set("accountbank", dynamicObject.getDynamicObject("accountbank").getLong("id"));
                            bankStatement.set("currency", dynamicObject.getDynamicObject("currency").getLong("id"));
                            bankStatement.set("org", dynamicObject.getDynamicObject("org").getLong("id"));
                            bankStatement.set("bizdate", entity.get("bizdate"));
                            // 摘要
                            bankStatement.set("description", entity.get("description"));
                            bankStatement.set("debitamount", entity.get("debitamount"));
                            bankStatement.set("creditamount", entity.get("creditamount"));
                            bankStatement.set("balanceamt", entity.get("balanceamt"));
                            // 对方户名
                            bankStatement.set("oppunit", entity.get("oppunitname"));
                            // 对方开户行
                            bankStatement.set("oppbank", entity.get("oppbank"));
                            bankStatement.set("oppaccountnumber", entity.get("oppaccountnumber"));
                            bankStatement.set("settlementnumber", entity.get("settlementnumber"));
                            bankStatement.set("bankcheckflag", entity.get("bankcheckflag"));
                            bankStatement.set("bankvouvherno", entity.get("bankvouvherno"));
                            Object sortValue;
                            if (needReSort) {
                                // Generated value = current millis × 100000 + counter mod 100000.
                                // The counter steps once per overwritten statement in this file.
                                // For example, at 1700000000000 ms with counter 2 the value is
                                // 170000000000000002, which still fits in a long.
                                sortValue = new Timestamp(System.currentTimeMillis()).getTime() * 100000 + count++ % 100000;
                            } else {
                                sortValue = entity.get("sortno");
                            }
                            // 序号
                            bankStatement.set("sortno", sortValue);
                            // 出纳
                            bankStatement.set("cashier", entity.get("cashier"));
                            // 交易号
                            bankStatement.set("tradenumber", entity.get("tradenumber"));
                            // 银企联明细号
                            bankStatement.set("bankdetailno", entity.get("bankdetailno"));
                            // 汇率日期
                            bankStatement.set("ratesdate", entity.get("ratesdate"));

                            bankStatement.set("transtime", entity.get("transtime"));
                        }
                        // When no existing statement matches the unique fields, this detail row
                        // alone becomes a new manual statement, with the balances and totals of
                        // that row alone (the opening balance as fillBalanceAmount takes it).
                        if (bankStatements.length == 0) { // 创建手工对账单
                            DynamicObject bankStatementManual = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement_manual");
                            bankStatementManual.set("sourcebilltype", ResManager.loadKDString("银行对账单", "BankStatementImportEdit_2", "fi-cas-formplugin", new Object[0]));
                            bankStatementManual.set("org", dynamicObject.get("org"));
                            bankStatementManual.set("accountbank", dynamicObject.get("accountbank"));
                            bankStatementManual.set("currency", dynamicObject.get("currency"));
                            // Opening balance = balance + debit − credit of this one row; for
                            // example balance 500, debit 0, credit 200 gives 300.
                            bankStatementManual.set("beginbalanceamt", entity.getBigDecimal("balanceamt").add(entity.getBigDecimal("debitamount")).subtract(entity.getBigDecimal("creditamount")));
                            bankStatementManual.set("debitamounttotal", entity.get("debitamount"));
                            bankStatementManual.set("creditamounttotal", entity.get("creditamount"));
                            bankStatementManual.set("countbalanceamt", 1);
                            bankStatementManual.set("endbalanceamt", entity.get("balanceamt"));
                            // 拷贝entryEntity数据
                            DynamicObjectCollection subEntryEntitynew = new DynamicObjectCollection(entity.getDynamicObjectType(), "subentryentity");
                            subEntryEntitynew.add(entity);
                            bankStatementManual.set("entryentity", subEntryEntitynew);
                            // 保存操作
                            OperateOption option = OperateOption.create();
                            // Save options match insertBankStatements; a failed save throws with
                            // the decoded operation message and rolls back the transaction.
                            option.setVariableValue("isModify", null);
                            option.setVariableValue("add", null);
                            // 来源为导入
                            option.setVariableValue("source", "3");
                            OperationResult operationResult = SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual", new DynamicObject[]{bankStatementManual}, option);
                            if (!operationResult.isSuccess()) {
                                String decodeErrorMsg = OperateServiceHelper.decodeErrorMsg(operationResult);
                                throw new KDBizException(decodeErrorMsg);
                            }
                            successPkIds.addAll(operationResult.getSuccessPkIds());
                        }
                        // Each overwritten statement is logged to the balance model as a delete
                        // followed by an add, then saved; when nothing matched, these calls get
                        // empty arrays.
                        BalanceModelLogHelper.doBalanceModelLog(bankStatements, OperateType.DELETE);
                        BalanceModelLogHelper.doBalanceModelLog(bankStatements, OperateType.ADD);
                        SaveServiceHelper.save(bankStatements);
                        // The ids of overwritten statements and of any new manual statements add
                        // up in successPkIds across all detail rows of the file.
                        successPkIds.addAll(Arrays.asList(pkIds));
                    }
                }
            }
            // Stores the file's saved ids as one comma-joined string under its uid, for example
            // '101,102'; showBillEdit later passes this to the manual statement form as addKey.
            jsonObject.put(dynamicObject.getString("uid"), StringUtils.join(successPkIds, ","));
            createImportResultEntry(dynamicObject);
        }
        this.setBankStatementPkIdCache(jsonObject.toJSONString());
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY1);
        // update label text
        Label label = this.getControl("labelap");
        // Successes are header rows minus level -1 rows, so level 0 and level 1 files both count
        // as imported.
        label.setText(String.format(ResManager.loadKDString("导入成功：%1$s，导入失败：%2$s。", "BankStatementImportEdit_1", "fi-cas-formplugin", new Object[0]),entryEntity.size() - failcount, failcount));
    }

    /**
     * Saves the whole file as one manual statement through the b_save operation and returns the
     * saved primary keys; a failed save becomes a KDBizException with the decoded messages, which
     * rolls back the enclosing transaction.
     */
    private List<Object> insertBankStatements(DynamicObject dynamicObject) {
        // 手工创建对账单
        DynamicObject bankStatementManual = createBankStatementManual(dynamicObject);
        // 保存操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("isModify", null);
        option.setVariableValue("add", null);
        // 来源为导入
        option.setVariableValue("source", "3");
        OperationResult operationResult = SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual", new DynamicObject[]{bankStatementManual}, option);
        if (!operationResult.isSuccess()) {
            String decodeErrorMsg = OperateServiceHelper.decodeErrorMsg(operationResult);
            throw new KDBizException(decodeErrorMsg);
        }
        return operationResult.getSuccessPkIds();
    }

    /**
     * 创建结果分录行信息
     *
     * @param dynamicObject
     */

    private void createImportResultEntry(DynamicObject dynamicObject) {
        // Fills each non-operation grid column from the header field whose key is the column key
        // minus its last character; for example, a column init_balance1 gets init_balance. uid1
        // and org1 are also set directly.
        int row = getModel().createNewEntryRow(ENTRY_ENTITY1);
        this.setValue("uid1", dynamicObject.getString("uid"), row);
        this.setValue("org1", dynamicObject.get("org"), row);
        EntryGrid entryGrid = getControl(ENTRY_ENTITY1);
        List<Control> items = entryGrid.getItems();
        for (Control item : items) {
            if (item instanceof OperationColumn) {
                continue;
            }
            String entryEntityKey = item.getKey().substring(0, item.getKey().length() - 1);
            this.setValue(item.getKey(), dynamicObject.get(entryEntityKey), row);
        }
        // A failed file has the select_edit action hidden on its result row, so only imported
        // files can open the manual statement editor.
        if ("-1".equals(dynamicObject.getString("error_level"))) {
            // 失败时不允许填单
            List<String> hideColums = new ArrayList<>(1);
            hideColums.add("select_edit");
            entryGrid.hideOperateItems("operationcolumnap", row, hideColums);
        }
    }


    /**
     * Builds an unsaved manual statement from the header row's period totals and counts, and
     * passes the row's detail collection in as its entries.
     */
    private DynamicObject createBankStatementManual(DynamicObject dynamicObject) {
        // 创建手工对账单
        DynamicObject bankStatementManual = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement_manual");
        bankStatementManual.set("sourcebilltype", ResManager.loadKDString("银行对账单", "BankStatementImportEdit_2", "fi-cas-formplugin", new Object[0]));
        bankStatementManual.set("org", dynamicObject.get("org"));
        bankStatementManual.set("accountbank", dynamicObject.get("accountbank"));
        bankStatementManual.set("currency", dynamicObject.get("currency"));
        bankStatementManual.set("beginbalanceamt", dynamicObject.get("init_balance"));
        bankStatementManual.set("debitamounttotal", dynamicObject.get("total_debitamount"));
        bankStatementManual.set("creditamounttotal", dynamicObject.get("total_creditamount"));
        bankStatementManual.set("countbalanceamt", dynamicObject.get("deal_count"));
        bankStatementManual.set("endbalanceamt", dynamicObject.get("last_balance"));
        // 拷贝 entryEntity 数据
        DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        bankStatementManual.set("entryentity", subEntryEntity);
        return bankStatementManual;
    }

    /**
     * Opens the manual statement form in a new main tab for the current result row. It passes the
     * row data, the marker formid cas_bankstatementimp and the cached ids for the row's uid1.
     * Closing that form triggers closedCallBack with action barnew.
     */
    private void showBillEdit() {
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("formid", "cas_bankstatementimp");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY1, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY1));
        customParams.put("data", dynamicObject);
        customParams.put("addKey", this.getBankStatementPkIdCache().getString(dynamicObject.getString("uid1")));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cas_bankstatement_manual");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "barnew"));
        this.getView().showForm(showParameter);
    }

    /**
     * <h2>取消</h2>
     */
    private void cancel() {
        //已有上传的文件时，确认是否退出
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        // When any attachment is on the panel, the user is asked before the form closes, and the
        // answer comes back to confirmCallBack under confirm_close; with no attachments the form
        // closes at once.
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (!EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showConfirm(ResManager.loadKDString("已有上传的文件，是否退出？", "BankStatementImportEdit_11", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_close", this));
        } else {
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The scheme and currency handlers act only on changeData[0], the first changed row of the
        // change set.
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "accountbank":
                accountBankChanged();
                break;
            case "org":
                orgChanged();
                break;
            case "ankstaimpsche":
                importSchemeChanged(changeData[0]);
                break;
            case "currency":
                currencyChanged(changeData[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the new header currency into currency2 of every detail row of the changed header row,
     * using the row index from the change, not the current row.
     */
    private void currencyChanged(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        DynamicObject currentRow = changeData.getDataEntity();
        DynamicObjectCollection collection = currentRow.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        int size = collection.size();
        for(int i=0; i< size; i++){
            this.getModel().setValue("currency2", newValue, i, changeData.getRowIndex());
        }
    }

    /**
     * 方案变更
     *
     * @param changeData
     */
    private void importSchemeChanged(ChangeData changeData) {
        // Recognizes the current header row's file again with the newly chosen scheme. It finds
        // the attachment by the row's uid, clears the derived fields and detail rows, and calls
        // recognizeExcel in update mode, which reuses this row and does not write back the account
        // or scheme. An empty value passes no schemes, so the file ends up with no scheme matched.
        Object newValue = changeData.getNewValue();

        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        // 获取uid值
        String uid = (String) this.getValue("uid");
        Map<String, Object> attachInfo = null;
        for (Map<String, Object> attach : attachInfos) {
            if (uid.equals(attach.get("uid"))) {
                attachInfo = attach;
                break;
            }
        }
        // These level lists are fresh and are not used to sort again afterwards, so the row keeps
        // its place whatever its new level is.
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("error_rows", new ArrayList<>(1));
        paramMap.put("success_rows", new ArrayList<>(1));
        paramMap.put("warn_rows", new ArrayList<>(1));
        paramMap.put("operateKey", "update");
        // 刷新日期范围、初始余额、末笔余额、借方合计、贷方合计、处理笔数
        setValue("begin_date", null, changeData.getRowIndex());
        setValue("end_date", null, changeData.getRowIndex());
        setValue("init_balance", null, changeData.getRowIndex());
        setValue("last_balance", null, changeData.getRowIndex());
        setValue("total_debitamount", null, changeData.getRowIndex());
        setValue("total_creditamount", null, changeData.getRowIndex());
        setValue("deal_count", null, changeData.getRowIndex());
        // Clears the current header row's detail rows and then nulls the collection on the row
        // entity, so the new recognition starts from an empty detail list.
        this.getModel().deleteEntryData("subentryentity");
        // 刷新明细entryEntity
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
        entryRowEntity.set("subentryentity", null);
        DynamicObject[] importSchemes = EmptyUtil.isEmpty(newValue) ? new DynamicObject[0] : new DynamicObject[]{(DynamicObject) newValue};
        recognizeExcel(importSchemes, attachInfo, paramMap);
    }

    /**
     * <h2>识别银行对账单</h2>
     */
    public void distinguish() {
        // 必填项校验
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        // Needs at least one attachment; otherwise it shows a tip for 3 seconds and stays on the
        // page. After recognition it always moves one tab forward, whatever level each file got.
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择上传对账单文件。", "BankStatementImportEdit_3", "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        recognize(attachInfos);
        this.next();
    }

    private void recognize(List<Map<String, Object>> attachInfos) {
        //根据上传的文件，重新填充明细分录
        this.delNoFileEntry(attachInfos);
        // 识别方案
        DynamicObject[] importSchemes = findImportSchemes();
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("error_rows", new ArrayList<>(2));
        paramMap.put("success_rows", new ArrayList<>(2));
        paramMap.put("warn_rows", new ArrayList<>(2));
        for (Map<String, Object> attachInfo : attachInfos) {
            this.getModel().beginInit();
            String uid = (String) attachInfo.get("uid");
            Optional<DynamicObject> attachOptional = this.getModel().getEntryEntity("entryentity").stream().filter(c -> uid.equals(c.getString("uid"))).findFirst();
            if (attachOptional.isPresent()) {
                // 已经存在的则跳过，避免重复导入
                continue;
            }
            recognizeExcel(importSchemes, attachInfo, paramMap);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }
        this.getModel().beginInit();
        // The levels collected for the newly recognized files in paramMap drive one final
        // reordering of the header rows.
        this.sortEntryEntity(paramMap);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * <h2>单据头行排列顺序</h2>
     * 异常数据在前
     * 告警数据在中
     * 成功数据在尾
     *
     * @param paramMap
     */
    private void sortEntryEntity(Map<String, Object> paramMap) {
        // Reorders header rows by the row indexes recorded during recognition; when every row has
        // one level, nothing moves.
        List<Integer> errorRows = (List<Integer>) paramMap.get("error_rows");
        List<Integer> successRows = (List<Integer>) paramMap.get("success_rows");
        List<Integer> warnRows = (List<Integer>) paramMap.get("warn_rows");
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        if (errorRows.size() == entryRowCount || successRows.size() == entryRowCount || warnRows.size() == entryRowCount) {
            return;
        }
        // With all three levels present, errors move to the top and successes to the bottom; with
        // errors and just one other level, errors move to the top; with no errors but both
        // warnings and successes, warnings move to the top.
        if (!CollectionUtils.isEmpty(errorRows) && !CollectionUtils.isEmpty(successRows) && !CollectionUtils.isEmpty(warnRows)) {
            this.getModel().setEntryRowTop(ENTRY_ENTITY, errorRows.stream().mapToInt(Integer::valueOf).toArray());
            this.getModel().setEntryRowBottom(ENTRY_ENTITY, successRows.stream().mapToInt(Integer::valueOf).toArray());
        } else if (!CollectionUtils.isEmpty(errorRows) && (CollectionUtils.isEmpty(successRows) || CollectionUtils.isEmpty(warnRows))) {
            this.getModel().setEntryRowTop(ENTRY_ENTITY, errorRows.stream().mapToInt(Integer::valueOf).toArray());
        } else if (CollectionUtils.isEmpty(errorRows) && !CollectionUtils.isEmpty(successRows) && !CollectionUtils.isEmpty(warnRows)) {
            this.getModel().setEntryRowTop(ENTRY_ENTITY, warnRows.stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    /**
     * 銀行對賬單識別逻辑
     *
     * @param importSchemes
     * @param attachInfo
     * @param paramMap
     */
    private void recognizeExcel(DynamicObject[] importSchemes, Map<String, Object> attachInfo, Map<String, Object> paramMap) {

        // Single-element arrays hold the state that the anonymous SheetHandler has to update: the
        // found account, the chosen scheme, a detail-row error message, whether a bank-matched
        // scheme has matched a header row, and whether a statement already exists on a checked
        // date.
        DynamicObject[] accountbank = new DynamicObject[1];
        DynamicObject[] importSchemeObj = new DynamicObject[1];
        String errorLevel = null;
        String errorTips = getMsgSuccess();
        String[] tipsContainer = {null};
        boolean[] schemeMatched = {false};
        boolean[] bankStatementExists = {false};
        // Three maps: scheme → bill field → column index from its header row; scheme → account
        // found at its located cell when the banks match (key null when they differ); and the set
        // of schemes whose mandatory columns all appeared in some row.
        Map<DynamicObject, Map<String, Integer>> importSchemePropertyMap = new HashMap<>(2);
        Map<DynamicObject, DynamicObject> importSchemeMap = new HashMap<>(2);
        Set<DynamicObject> headerMatchedSchemes = new HashSet<>(2);
        String operateKey = (String) paramMap.get("operateKey");
        // Reads the upload back from the temp-file cache by its URL; if the entry has expired, the
        // user is asked to upload again, and no header row has been created yet at that point.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream;
        try {
            inputStream = cache.getInputStream((String) attachInfo.get("url"));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("文件缓存已失效，请重新上传。", "BankStatementImportEdit_0", "fi-cas-formplugin", new Object[0]));
        }
        int row;
        // Update mode, entered from a scheme change, reuses the current header row; otherwise a
        // new header row is added. The row is then made current so that new detail rows land under
        // it.
        if ("update".equals(operateKey)) {
            row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        } else {
            row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
        }
        IEntryOperate entryOperate = this.getModel();
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, row);

        try {
            String fileName = (String) attachInfo.get("name");
            //读xls
            if (StringUtils.endsWithIgnoreCase(fileName, "xls")) {
                List<Map<Integer, String>> result = recognizeXls(inputStream);

                if (result == null) {
                    return;
                }
                int count = 1;
                for (int i = 0; i < result.size(); i++) {
                    Map<Integer, String> mapData = result.get(i);
                    //判断mapData是否读取到数据
                    Optional<String> valueOptional = mapData.values().stream().filter(c -> EmptyUtil.isNotEmpty(c)).findFirst();
                    if (!valueOptional.isPresent()) {
                        continue;
                    }
                    List<String> rowData = new ArrayList<>(mapData.values());
                    boolean isDataRow = true;
                    for (DynamicObject importScheme : importSchemes) {
                        // 银行帐号定位
                        String locationinfile = importScheme.getString("locationinfile");
                        // locationinfile is a cell reference; the regex splits it at letter/digit
                        // boundaries, so 'B3' gives ['B','3'], which means row index 2 (counted
                        // from 0) and column 1.
                        String[] split = locationinfile.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                        int rowNum = Integer.parseInt(split[1]) - 1;
                        int columnNum = transToNumber(split[0]);
                        // The account number is read only from the row at rowNum, and only when
                        // the located cell holds a value.
                        if (rowNum == i && !EmptyUtil.isEmpty(mapData.get(columnNum))) {
                            String bankAccountNo = mapData.get(columnNum);
                            QFilter bankFilter = new QFilter("bankaccountnumber", QCP.equals, bankAccountNo);
                            // Authorized orgs are looked up for the form's app when it has one,
                            // otherwise for the cas app, and the account search is limited to
                            // companies in that list.
                            String appId = getView().getFormShowParameter().getAppId();
                            if(EmptyUtil.isNotEmpty(appId)) {
                                appId = AppMetadataCache.getAppInfo(appId).getId();
                            } else {
                                appId = AppMetadataCache.getAppInfo("cas").getId();
                            }
                            List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_bankstatement", "47156aff000000ac");
                            bankFilter.and("company.id", QCP.in, orgList);
                            //过滤虚拟账户
                            bankFilter.and("isvirtual", QCP.equals, "0");
                            DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,company,currency, openorg", new QFilter[]{bankFilter});
                            // If the number as read finds no account, the search is repeated with
                            // all whitespace removed from it.
                            bankAccount = this.getBankAccount(bankAccountNo, orgList, bankAccount);
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                // A scheme whose bank equals the account's bank is mapped to the
                                // account; otherwise the account is stored under the null key, so
                                // the account is kept but not tied to any scheme.
                                if (bankAccount.getString("bank.id").equals(importScheme.getString("bank.id"))) {
                                    importSchemeMap.put(importScheme, bankAccount);
                                } else {
                                    importSchemeMap.put(null, bankAccount);
                                }
                            }
                        }
                        // 导入方案必填字段
                        DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection("entryentity");
                        boolean isAllExists = true;
                        for (DynamicObject fieldSetting : entryentity) {
                            // 必填字段校验
                            if (fieldSetting.getBoolean("mustrecord") && (!rowData.contains(fieldSetting.getString("columnname")))) {
                                isAllExists = false;
                                break;
                            }
                        }
                        if (isAllExists) {
                            headerMatchedSchemes.add(importScheme);
                            isDataRow = false;
                            Map<String, Integer> propertyMap = new HashMap<>(2);
                            // For example, a header row [Date, Debit, Credit] with a setting whose
                            // columnname is Credit and whose billfield is creditamount maps
                            // creditamount to column 2.
                            for (DynamicObject fieldSetting : entryentity) {
                                for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
                                    if (fieldSetting.getString("columnname").equals(entry.getValue())) {
                                        propertyMap.put(fieldSetting.getString("billfield"), entry.getKey());
                                    }
                                }
                            }
                            importSchemePropertyMap.put(importScheme, propertyMap);
                        }
                    }
                    // The last entry visited decides the account and scheme, and HashMap order is
                    // not fixed. schemeMatched is latched to true once any bank-matched scheme has
                    // also matched a header row.
                    for (Map.Entry<DynamicObject, DynamicObject> entry : importSchemeMap.entrySet()) {
                        accountbank[0] = entry.getValue();
                        if (EmptyUtil.isEmpty(entry.getKey())) {
                            continue;
                        }
                        importSchemeObj[0] = entry.getKey();
                        Optional<DynamicObject> importSchemeOptional = headerMatchedSchemes.stream().filter(c -> c.getString("id").equals(entry.getKey().getString("id"))).findFirst();
                        if (importSchemeOptional.isPresent()) {
                            schemeMatched[0] = true;
                        }
                    }
                    // Rows are processed only once a bank-matched scheme has matched a header row,
                    // so rows above the header, such as the account line, never become detail
                    // rows.
                    if (schemeMatched[0]) {
                        //校验对账单期间范围内是否存在数据
                        validateBankStatement(mapData, importSchemePropertyMap.get(importSchemeObj[0]), bankStatementExists, importSchemeObj, accountbank[0]);
                        if (isDataRow) {
                            // A detail-row error is caught and kept in tipsContainer, each new one
                            // replacing the last, so later rows are still read; the detail row
                            // created before the throw stays.
                            try {
                                createSubEntryEntity(mapData, entryOperate, row, importSchemeObj[0], importSchemePropertyMap.get(importSchemeObj[0]), count++, accountbank[0]);
                            } catch (RuntimeException e) {
                                tipsContainer[0] = e.getMessage();
                            }
                        }
                    }
                }

            } else {
                //load excel from file
                ExcelReader excelReader = new ExcelReader();
                excelReader.read(inputStream, new SheetHandler() {
                    // The counter is kept inside the handler because handleRow is called once per
                    // parsed row.
                    int count = 1;

                    @Override
                    public void handleRow(SheetHandler.ParsedRow parsedRow) {
                        Map<Integer, String> mapData = parsedRow.getData();
                        // Parsed rows with no cells are skipped.
                        if (mapData.size() == 0) {
                            return;
                        }
                        List<String> rowData = new ArrayList<>(mapData.values());
                        boolean isDataRow = true;
                        for (DynamicObject importScheme : importSchemes) {
                            // 银行帐号定位
                            String locationinfile = importScheme.getString("locationinfile");
                            String[] split = locationinfile.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            int rowNum = Integer.parseInt(split[1]) - 1;
                            int columnNum = transToNumber(split[0]);

                            // Here the row index is parsedRow.getRowNum(), compared with rowNum,
                            // which is counted from 0, from locationinfile.
                            if (rowNum == parsedRow.getRowNum() && !EmptyUtil.isEmpty(mapData.get(columnNum))) {
                                String bankAccountNo = mapData.get(columnNum);
                                QFilter bankFilter = new QFilter("bankaccountnumber", QCP.equals, bankAccountNo);
                                // 所属组织可选范围根据“cas_bankstatement”数据中心进行隔离
                                List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cas_bankstatement", "47156aff000000ac");
                                bankFilter.and("company.id", QCP.in, orgList);
                                //过滤虚拟账户
                                bankFilter.and("isvirtual", QCP.equals, "0");
                                DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,company,currency,openorg", new QFilter[]{bankFilter});
                                bankAccount = getBankAccount(bankAccountNo, orgList, bankAccount);

                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    if (bankAccount.getString("bank.id").equals(importScheme.getString("bank.id"))) {
                                        importSchemeMap.put(importScheme, bankAccount);
                                    } else {
                                        importSchemeMap.put(null, bankAccount);
                                    }
                                }
                            }
                            // 导入方案必填字段
                            DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection("entryentity");
                            boolean isAllExists = true;
                            for (DynamicObject fieldSetting : entryentity) {
                                // 必填字段校验
                                if (fieldSetting.getBoolean("mustrecord") && (!rowData.contains(fieldSetting.getString("columnname")))) {
                                    isAllExists = false;
                                    break;
                                }
                            }
                            if (isAllExists) {
                                headerMatchedSchemes.add(importScheme);
                                isDataRow = false;
                                Map<String, Integer> propertyMap = new HashMap<>(2);
                                for (DynamicObject fieldSetting : entryentity) {
                                    for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
                                        if (fieldSetting.getString("columnname").equals(entry.getValue())) {
                                            propertyMap.put(fieldSetting.getString("billfield"), entry.getKey());
                                        }
                                    }
                                }
                                importSchemePropertyMap.put(importScheme, propertyMap);
                            }
                        }

                        for (Map.Entry<DynamicObject, DynamicObject> entry : importSchemeMap.entrySet()) {
                            accountbank[0] = entry.getValue();
                            if (EmptyUtil.isEmpty(entry.getKey())) {
                                continue;
                            }
                            importSchemeObj[0] = entry.getKey();
                            Optional<DynamicObject> importSchemeOptional = headerMatchedSchemes.stream().filter(c -> c.getString("id").equals(entry.getKey().getString("id"))).findFirst();
                            if (importSchemeOptional.isPresent()) {
                                schemeMatched[0] = true;
                            }
                        }
                        // Rows read before any bank-matched scheme has matched a header row return
                        // early.
                        if (!schemeMatched[0]) {
                            return;
                        }
                        //校验对账单期间范围内是否存在数据
                        validateBankStatement(mapData, importSchemePropertyMap.get(importSchemeObj[0]), bankStatementExists, importSchemeObj, accountbank[0]);
                        if (isDataRow) {
                            try {
                                createSubEntryEntity(mapData, entryOperate, row, importSchemeObj[0], importSchemePropertyMap.get(importSchemeObj[0]), count++, accountbank[0]);
                            } catch (RuntimeException e) {
                                tipsContainer[0] = e.getMessage();
                            }
                        }
                    }
                });
            }
            // Refreshes the detail grid once, after every row of the file has been read.
            this.getView().updateView(SUB_ENTRY_ENTITY);

            //更新开户银行 (导入模式下回写)
            if (!"update".equals(operateKey)) {
                //开户行记录
                if (EmptyUtil.isNoEmpty(accountbank[0])) {
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                    String accountId = accountbank[0].getPkValue() + "";
                    Optional<DynamicObject> sameAccountRow = entryentity.stream().filter(c -> EmptyUtil.isNoEmpty(c.getDynamicObject("accountbank")) && accountId.equals(c.getDynamicObject("accountbank").getString("id"))).findFirst();
                    if (sameAccountRow.isPresent()) {
                        //不允许同一个账户，被识别多次
                        errorTips = ResManager.loadKDString("不支持同一银行账号重复识别", "BankStatementImportEdit_12", "fi-cas-formplugin", new Object[0]);
                    }

                    this.setValue("org", accountbank[0].getDynamicObject("company"), row);
                    this.setValue("accountbank", accountbank[0], row);
                    DynamicObjectCollection currencyCollect = accountbank[0].getDynamicObjectCollection("currency");
                    if(EmptyUtil.isNoEmpty(currencyCollect)&&currencyCollect.size()>0) {
                        this.setValue("currency", currencyCollect.get(0).getDynamicObject("fbasedataid"), row);
                    }
                }
                //导入方案匹配记录
                this.setValue("ankstaimpsche", importSchemeObj[0], row);
            }
            // The checks run in priority order, each only while the tip is still the success
            // value: no scheme, no header match, several schemes, detail-row error, empty first
            // date, existing data, balance mismatch, no detail rows.
            if (getMsgSuccess().equals(errorTips)) {
                if (EmptyUtil.isEmpty(importSchemeObj[0])) {
                    errorTips = ResManager.loadKDString("未匹配到导入方案。", "BankStatementImportEdit_5", "fi-cas-formplugin", new Object[0]);
                }
            }
            if (getMsgSuccess().equals(errorTips)) {
                if (!schemeMatched[0]) {
                    errorTips = ResManager.loadKDString("导入方案与导入文件不匹配。", "BankStatementImportEdit_6", "fi-cas-formplugin", new Object[0]);
                }
            }
            if (getMsgSuccess().equals(errorTips)) {
                // Counts header-matched schemes that are also mapped to the account; more than one
                // clears the scheme, so the user has to pick one, and picking it recognizes the
                // file again through importSchemeChanged.
                long count = headerMatchedSchemes.stream().filter(c -> EmptyUtil.isNoEmpty(importSchemeMap.get(c))).count();
                if (count > 1) {
                    importSchemeObj[0] = null;
                    this.setValue("ankstaimpsche", null, row);
                    errorTips = ResManager.loadKDString("存在多个导入方案，请选择", "BankStatementImportEdit_4", "fi-cas-formplugin", new Object[0]);
                }
            }
            if (getMsgSuccess().equals(errorTips)) {
                if (StringUtils.isNotBlank(tipsContainer[0])) {
                    errorTips = tipsContainer[0];
                }
            }
            if (getMsgSuccess().equals(errorTips) && this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) > 0) {
                DynamicObject firstRowData = this.getModel().getEntryRowEntity(SUB_ENTRY_ENTITY, 0, row);
                Date firstRowDate = firstRowData.getDate("bizdate");
                if (getMsgSuccess().equals(errorTips) && EmptyUtil.isEmpty(firstRowDate)) {
                    errorTips = ResManager.loadKDString("日期/时间为空或格式不正确,请检查", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]);
                }
                // The existing-data error applies only to schemes without uniquefiled, because
                // those only insert and never overwrite.
                if (getMsgSuccess().equals(errorTips) && (bankStatementExists[0] && EmptyUtil.isEmpty(importSchemeObj[0].getString("uniquefiled")))) {
                    errorTips = ResManager.loadKDString("导入的期间范围内已存在数据。", "BankStatementImportEdit_8", "fi-cas-formplugin", new Object[0]);
                }
                //自动设置期间范围、初始余额、末笔余额、借方合计、贷方合计、处理笔数。
                // 初始余额+贷方合计-借方合计不等于末笔余额
                errorTips = fillBalanceAmount(errorTips, row, firstRowData, firstRowDate);
            }
            if (getMsgSuccess().equals(errorTips) && (this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) < 1)) {
                errorTips = ResManager.loadKDString("文件数据未解析。", "BankStatementImportEdit_7", "fi-cas-formplugin", new Object[0]);
            }

            // Every tip set above is a key of this map, the row errors included.
            errorLevel = ERROR_TIPS_VALUE.get(errorTips);
            // 填充错误提示和错误等级
        } catch (Exception e) {
            // Any exception that gets here, for example a workbook that cannot be read, gives
            // level -1 with the unreadable-file tip and is logged.
            logger.error("Recognize Excel Error", e);
            errorLevel = "-1";
            errorTips = ResManager.loadKDString("无法读取文件，请检查文件。", "BankStatementImportEdit_10", "fi-cas-formplugin", new Object[0]);
        } finally {
            // Runs on every path, including the early return and failures: it records tip, level,
            // file name and uid on the row, files the row under its level and closes the stream.
            this.fillErrorInfo(attachInfo, errorTips, errorLevel, row);
            fillErrorRowIndexMap(paramMap, errorLevel, row);
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("Close Excel Stream Error", e);
            }
        }

    }

    /**
     * Returns the given account unless it is null or empty; otherwise it searches again with every
     * whitespace character removed, so '12 34 56' becomes '123456', under the same org and
     * non-virtual filters.
     */
    private DynamicObject getBankAccount(String bankAccountNo, List<Long> orgList,  DynamicObject bankAccount) {
        //按原账号匹配不到，再去除空白字符后匹配
        if(bankAccount == null || EmptyUtil.isEmpty(bankAccount)){
            // 处理由于excel转为字符串时含有不可见字符，使得查询不到的问题
            String bankAccountNoTrim = bankAccountNo.replaceAll("\\s*","");
            QFilter filter = new QFilter("bankaccountnumber", QCP.equals, bankAccountNoTrim);
            filter.and("company.id", QCP.in, orgList);
            //过滤虚拟账户
            filter.and("isvirtual", QCP.equals, "0");
            bankAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,company,currency, openorg", new QFilter[]{filter});
        }
        return bankAccount;
    }

    private List<Map<Integer, String>> recognizeXls(InputStream inputStream) throws IOException {
        // Reads only the first sheet, producing one map per row, keyed by cell index, from row 0
        // to the last row index; a missing row becomes an empty map, and a row with no cells is
        // skipped.
        Workbook workbook = new HSSFWorkbook(inputStream);

        Sheet sheet = workbook.getSheetAt(0);
        int startRow = 0;
        int lastRowNum = sheet.getLastRowNum();
        List<Map<Integer, String>> result = new ArrayList<>(lastRowNum);
        for (int rowNum = startRow; rowNum <= lastRowNum; rowNum++) {
            Row rowLine = sheet.getRow(rowNum);
            if (rowLine == null) {
                result.add(Collections.<Integer, String>emptyMap());
                continue;
            }
            int firstCellNum = rowLine.getFirstCellNum();
            int lastCellNum = rowLine.getLastCellNum();
            if (lastCellNum == 0) {
                continue;
            }
            Map<Integer, String> mapData = new HashMap<>();
            for (int cellNum = firstCellNum; cellNum < lastCellNum; cellNum++) {
                Cell cell = rowLine.getCell(cellNum);
                if (cell == null) {
                    mapData.put(cellNum, null);
                    continue;
                }
                CellType cellType = cell.getCellType();
                // Numeric and formula cells with a date format become 'yyyy-MM-dd HH:mm:ss' text,
                // other numeric values their BigDecimal text (1200.5 gives '1200.5'), other cells
                // their trimmed string value, and missing cells null.
                if (CellType.NUMERIC.equals(cellType) || CellType.FORMULA.equals(cellType)) {
                    if (DateUtil.isCellDateFormatted(cell)) {
                        Date dateCellValue = cell.getDateCellValue();
                        //格式化时间为字符串
                        mapData.put(cellNum, DateFormatUtils.format(dateCellValue, "yyyy-MM-dd HH:mm:ss"));
                        continue;
                    }
                    mapData.put(cellNum, BigDecimal.valueOf(cell.getNumericCellValue()).toString());
                } else {
                    mapData.put(cellNum, StringUtils.trim(cell.getStringCellValue()));
                }
            }
            result.add(mapData);
        }
        workbook.close();
        return result;
    }


    private void fillErrorInfo(Map<String, Object> attachInfo, String errorTips, String errorLevel, int row) {
        // Writes the result of recognition and the file's identity onto the header row; the uid
        // links the row back to its attachment for recognize and importSchemeChanged.
        this.setValue("error_level", errorLevel, row);
        this.setValue("error_tips", errorTips, row);
        this.setValue("file_name", attachInfo.get("name"), row);
        this.setValue(("uid"), attachInfo.get("uid"), row);
    }


    public Date stringToDate(String datestr) {
        // Parses only the text before the first whitespace, trying the dateFormat patterns in
        // order, so any time part is dropped; it returns null for empty input or when no pattern
        // fits, and logs the parse error.
        Date date = null;
        if (EmptyUtil.isEmpty(datestr)) {
            return date;
        }

        String[] arr = datestr.split("\\s+");
        try {
            date = EmptyUtil.isEmpty(arr[0]) ? null : org.apache.commons.lang3.time.DateUtils.parseDate(arr[0], dateFormat);
        } catch (ParseException e) {
            logger.error("Error date format", e);
        }
        return date;
    }

    private void validateBankStatement(Map<Integer, String> mapData, Map<String, Integer> propertyMap, boolean[] bankStatementExists, DynamicObject[] importSchemeObj, DynamicObject accountbank) {
        // Sets the shared flag when a processed row has a date that parses and a debit or credit
        // value, and the account already has a statement on exactly that date. Nothing is checked
        // once the flag is set or when the scheme has unique fields.
        Date bizdate = stringToDate(mapData.get(propertyMap.get("bizdate")));
        // 检查是否存在重复数据， 如唯一标识没有设置值， 需要检查是否存在重复的对账数据；设置了唯一标识的，存在相同数据时执行覆盖操作，因此不需要检查重复
        if (!bankStatementExists[0] && EmptyUtil.isNoEmpty(bizdate) && !EmptyUtil.isEmpty(importSchemeObj[0]) && EmptyUtil.isEmpty(importSchemeObj[0].getString("uniquefiled"))) {
            //校验第一笔数据的期间
            if (!EmptyUtil.isEmpty(mapData.get(propertyMap.get("debitamount"))) || !EmptyUtil.isEmpty(mapData.get(propertyMap.get("creditamount")))) {
                QFilter bankStatementFilter = new QFilter("bizdate", QCP.equals, bizdate);
                bankStatementFilter.and("accountbank", QCP.equals, accountbank.getLong("id"));
                bankStatementExists[0] = QueryServiceHelper.exists("cas_bankstatement", new QFilter[]{bankStatementFilter});
            }
        }
    }


    private void createSubEntryEntity(Map<Integer, String> mapData, IEntryOperate entryOperate, int row, DynamicObject importScheme, Map<String, Integer> propertyMap, int count, DynamicObject accountbank) {
        // Adds one detail row under header row row, using propertyMap to find each field's column,
        // and throws a RuntimeException with a user message, which recognizeExcel keeps as the
        // file's tip.
        BigDecimal debitamount = getBigDecimal(mapData, propertyMap, "debitamount");
        BigDecimal creditamount = getBigDecimal(mapData, propertyMap, "creditamount");
        Date bizdate = stringToDate(mapData.get(propertyMap.get("bizdate")));
        DynamicObject currency = null;
        // The detail currency is the first entry of the account's currency collection, or null
        // when the collection is empty.
        DynamicObjectCollection currencyCollect = accountbank.getDynamicObjectCollection("currency");
        if(EmptyUtil.isNoEmpty(currencyCollect)&&currencyCollect.size()>0) {
            currency = currencyCollect.get(0).getDynamicObject("fbasedataid");
        }
        int subRow = entryOperate.createNewEntryRow(SUB_ENTRY_ENTITY);
        this.getModel().setValue("bizdate", bizdate, subRow, row);
        this.getModel().setValue("description", mapData.get(propertyMap.get("description")), subRow, row);
        this.getModel().setValue("currency2", currency, subRow, row);
        //余额
        BigDecimal balanceamt = getBigDecimal(mapData, propertyMap, "balanceamt");
        //借方金额和贷方金额同时为空，校验不通过
        if (debitamount == null && creditamount == null) {
            String msg = ResManager.loadKDString("金额为空或格式不正确,请检查", "BankStatementImportEdit_14", "fi-cas-formplugin", new Object[0]);
            throw new RuntimeException(msg);
        }
            //借贷金额同列处理
        if (propertyMap.get("debitamount").equals(propertyMap.get("creditamount"))){
            DynamicObjectCollection fieldEntrys = importScheme.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> fieldEntryOptional = fieldEntrys.stream().filter(c -> "debitamount".equals(c.getString("billfield"))).findFirst();
            DynamicObject fieldEntry = fieldEntryOptional.get();
            int number = fieldEntry.getInt("fieldrule.number");
            if (number > 0){
                if (debitamount.compareTo(BigDecimal.ZERO)>=0){
                    this.getModel().setValue("debitamount",debitamount, subRow, row);
                    this.getModel().setValue("creditamount", BigDecimal.ZERO, subRow, row);
                }else{
                    this.getModel().setValue("debitamount", BigDecimal.ZERO, subRow, row);
                    this.getModel().setValue("creditamount", debitamount.negate(), subRow, row);
                }
            }else{//自动识别借贷情况,暂时是按照当没有设置正负数情况展示
                if (debitamount.compareTo(BigDecimal.ZERO)>=0){
                    this.getModel().setValue("debitamount",BigDecimal.ZERO, subRow, row);
                    this.getModel().setValue("creditamount", debitamount, subRow, row);
                }else{
                    this.getModel().setValue("debitamount", debitamount.negate(), subRow, row);
                    this.getModel().setValue("creditamount",BigDecimal.ZERO, subRow, row);
                }
            }
        }else{
            this.getModel().setValue("debitamount", debitamount, subRow, row);
            this.getModel().setValue("creditamount", creditamount, subRow, row);
        }
        this.getModel().setValue("balanceamt", balanceamt, subRow, row);

        this.getModel().setValue("oppunitname", mapData.get(propertyMap.get("oppunitname")), subRow, row);
        this.getModel().setValue("oppbank", mapData.get(propertyMap.get("oppbank")), subRow, row);
        this.getModel().setValue("oppaccountnumber", mapData.get(propertyMap.get("oppaccountnumber")), subRow, row);
        this.getModel().setValue("settlementtype", mapData.get(propertyMap.get("settlementtype")), subRow, row);
        this.getModel().setValue("settlementnumber", mapData.get(propertyMap.get("settlementnumber")), subRow, row);
        this.getModel().setValue("bankcheckflag", mapData.get(propertyMap.get("bankcheckflag")), subRow, row);
        this.getModel().setValue("bankvouvherno", mapData.get(propertyMap.get("bankvouvherno")), subRow, row);
        this.getModel().setValue("sortno", mapData.get(propertyMap.get("sortno")), subRow, row);
        // 出纳
        this.getModel().setValue("cashier", mapData.get(propertyMap.get("cashier")), subRow, row);
        // 交易号
        this.getModel().setValue("tradenumber", mapData.get(propertyMap.get("tradenumber")), subRow, row);
        // 银企联明细号
        this.getModel().setValue("bankdetailno", mapData.get(propertyMap.get("bankdetailno")), subRow, row);
        // 填写汇率日期
        Date ratesDate = null;
        // The rate date is optional, but when present it must parse and must not be later than
        // MAX_DATE.
        String ratesdateStr = mapData.get(propertyMap.get("ratesdate"));
        if (!EmptyUtil.isEmpty(ratesdateStr)) {
            ratesDate = stringToDate(ratesdateStr);
            if (ratesDate == null || ratesDate.after(MAX_DATE)) {
                throwDateException();
            }
        }
        this.getModel().setValue("ratesdate", ratesDate, subRow, row);
        // The business date is required; this check comes after the detail row has been created
        // and partly filled, so a failing row stays in the grid.
        if (bizdate == null || bizdate.after(MAX_DATE)) {
            throwDateException();
        }
        // 获取新建分录的借方、贷方金额
        debitamount = (BigDecimal) this.getModel().getValue("debitamount", subRow);

        creditamount = (BigDecimal) this.getModel().getValue("creditamount", subRow);
        // 校验借贷金额不能同时为0，也不能同时不为0
        if (debitamount != null && creditamount != null
                && ((creditamount.compareTo(BigDecimal.ZERO) == 0 && debitamount.compareTo(BigDecimal.ZERO) == 0)
                || (creditamount.compareTo(BigDecimal.ZERO) != 0 && debitamount.compareTo(BigDecimal.ZERO) != 0))) {
            String msg = ResManager.loadKDString("银行对账单的借贷金额不合法,不能导入。", "BankStatementImportEdit_16", "fi-cas-formplugin", new Object[0]);
            throw new RuntimeException(msg);
        }
        // isvalid is the value RecDecInitHelper gives for this account and business date.
        this.getModel().setValue("isvalid", RecDecInitHelper.getValid(accountbank,bizdate), subRow, row);

        // 填写交易时间
        if (EmptyUtil.isEmpty(mapData.get(propertyMap.get("transtime")))){
            if (EmptyUtil.isNotEmpty(mapData.get(propertyMap.get("transtime_date")))){
                String transtime = mapData.get(propertyMap.get("transtime_time"));
                if (StringUtils.isBlank(transtime)) {
                    return;
                }
                String transdate = mapData.get(propertyMap.get("transtime_date"));
                Date transDated = stringToDate(transdate);
                if (transDated == null || transDated.after(MAX_DATE)) {
                    throwDateException();
                }
                String time = formatTime(transtime,false);
                String transDateStr = DateFormatUtils.format(transDated, "yyyy-MM-dd");
                this.getModel().setValue("transtime", DateUtils.stringToDate(transDateStr+" "+time, "yyyy-MM-dd HH:mm:ss"), subRow, row);
            }
        }else {
            String transtime = mapData.get(propertyMap.get("transtime"));
            transtime = formatTime(transtime,true);
            this.getModel().setValue("transtime", DateUtils.stringToDate(transtime, "yyyy-MM-dd HH:mm:ss"), subRow, row);
        }
    }

    /**
     * The message is a key of ERROR_TIPS_VALUE, so a file that fails with it gets level -1.
     */
    private static void throwDateException() {
        String msg = ResManager.loadKDString("日期/时间为空或格式不正确,请检查", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]);
        throw new RuntimeException(msg);
    }

    /**
     * <h2>格式化：将传入的字符串格式转化为"yyyy-MM-dd HH:mm:ss"或者"HH:mm:ss"</h2>
     *
     * @param transTime           交易时间
     * @param isDateTimeFormat    是否按照yyyy-MM-dd HH:mm:ss的格式，false-那么按照 HH:mm:ss 的格式
     * @return {@link String}
     */
    public String formatTime(String transTime, boolean isDateTimeFormat) {
        // Time-only patterns are tried first and, when one fits, give HH:mm:ss whatever
        // isDateTimeFormat says; '0930' fails the first two patterns and parses as HHmm, giving
        // 09:30:00. Then 24 date-time patterns are tried (3 date patterns by 4 time patterns, with
        // and without a space). Each failed try is logged.
        DateTimeFormatter hmsFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 先按照时间都格式解析，如果解析成功，那么直接获取时间
        for (String timeFormat : TIME_FORMATER) {
            try {
                LocalTime time = LocalTime.parse(transTime, DateTimeFormatter.ofPattern(timeFormat));
                return time.format(hmsFormatter);
            }catch(Exception e) {
                logger.error("getTime parse time error", e);
            }
        }
        //再按照日期时间格式解析
        List<String> formatList = new ArrayList<>(dateFormat.length * TIME_FORMATER.length * 2);
        for (String dateFmt : dateFormat) {
            for (String timFmt : TIME_FORMATER) {
                formatList.add(dateFmt + " " + timFmt);
                formatList.add(dateFmt + timFmt);
            }
        }
        for(String dateTimeFmt : formatList) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern(dateTimeFmt));
                return dateTime.format(isDateTimeFormat ? dateTimeFormatter : hmsFormatter);
            }catch(Exception e) {
                logger.error("getTime dateTime time error", e);
            }
        }
        String msg = ResManager.loadKDString("日期/时间为空或格式不正确,请检查", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]);
        throw new RuntimeException(msg);
    }


    /**
     * 银行对账单期初余额计算
     */
    private String fillBalanceAmount(String errorTips, int row, DynamicObject firstRowData, Date firstRowDate) {

        // Works out the header's period and balances from the first and last detail rows; when the
        // last row's date is earlier, the rows are read as newest first, so the dates swap and the
        // opening balance comes from the last row.
        DynamicObject lastRowData = this.getModel().getEntryRowEntity(SUB_ENTRY_ENTITY, this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) - 1, row);
        Date lastRowDate = lastRowData.getDate("bizdate");
        BigDecimal initBalance;
        BigDecimal totalCreditamount;
        BigDecimal totalDebitamount;
        BigDecimal lastBalance;
        // Nothing is filled, and the tip is returned unchanged, when either end row has no
        // business date.
        if (EmptyUtil.isNoEmpty(firstRowDate) && EmptyUtil.isNoEmpty(lastRowDate)) {
            if (lastRowDate.before(firstRowDate)) {
                Date tempDate = firstRowDate;
                firstRowDate = lastRowDate;
                lastRowDate = tempDate;
                BigDecimal balanceamt = lastRowData.getBigDecimal("balanceamt");
                BigDecimal firstRowCreditamount = lastRowData.getBigDecimal("creditamount");
                BigDecimal firstRowDebitamount = lastRowData.getBigDecimal("debitamount");
                initBalance = balanceamt.add(firstRowDebitamount).subtract(firstRowCreditamount);
                lastBalance = firstRowData.getBigDecimal("balanceamt");

            } else {
                BigDecimal balanceamt = firstRowData.getBigDecimal("balanceamt");
                BigDecimal firstRowCreditamount = firstRowData.getBigDecimal("creditamount");
                BigDecimal firstRowDebitamount = firstRowData.getBigDecimal("debitamount");
                // Opening = balance + debit − credit of the earliest row; for example balance
                // 1000, debit 0, credit 200 gives 800, and with total credits 500 and total debits
                // 300 the result is 1000, which matches a closing balance of 1000.
                initBalance = balanceamt.add(firstRowDebitamount).subtract(firstRowCreditamount);
                lastBalance = lastRowData.getBigDecimal("balanceamt");
            }
            //借方金额累计值
            DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
            // The totals add up every detail row of the current header row; the row count written
            // to deal_count comes from the same rows.
            totalDebitamount = subEntryEntity.stream().map(c -> c.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            totalCreditamount = subEntryEntity.stream().map(c -> c.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal newBalance = initBalance.add(totalCreditamount).subtract(totalDebitamount);
            if (getMsgSuccess().equals(errorTips) && newBalance.compareTo(lastBalance) != 0) {
                errorTips = ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额。", "BankStatementImportEdit_9", "fi-cas-formplugin", new Object[0]);
            }
            this.setValue("begin_date", firstRowDate, row);
            this.setValue("end_date", lastRowDate, row);
            this.setValue("init_balance", initBalance, row);
            this.setValue("last_balance", lastBalance, row);
            this.setValue("total_debitamount", totalDebitamount, row);
            this.setValue("total_creditamount", totalCreditamount, row);
            this.setValue("deal_count", getModel().getEntryRowCount(SUB_ENTRY_ENTITY), row);
        }
        return errorTips;
    }

    private BigDecimal getBigDecimal(Map<Integer, String> mapData, Map<String, Integer> propertyMap, String property) {
        // Returns null for an unmapped column, an empty cell or text that does not parse (logged);
        // thousands separators are removed first, so '1,234.50' gives 1234.50.
        String amount = mapData.get(propertyMap.get(property));
        if (EmptyUtil.isEmpty(amount)) {
            return null;
        }
        amount = amount.replace(",", "");
        BigDecimal result = null;
        try {
            result = new BigDecimal(amount);
        } catch (Exception e) {
            logger.error("Error BigDecimal format", e);
        }
        return result;
    }

    private void fillErrorRowIndexMap(Map<String, Object> paramMap, String errorLevel, int row) {
        // Adds the header row index to the list for its level; a null or unknown level adds it to
        // no list.
        if ("-1".equals(errorLevel)) {
            List<Integer> errorRows = (List<Integer>) paramMap.get("error_rows");
            errorRows.add(row);
            paramMap.put("error_rows", errorRows);
        } else if ("1".equals(errorLevel)) {
            List<Integer> successRows = (List<Integer>) paramMap.get("success_rows");
            successRows.add(row);
            paramMap.put("success_rows", successRows);
        } else if ("0".equals(errorLevel)) {
            List<Integer> warnRows = (List<Integer>) paramMap.get("warn_rows");
            warnRows.add(row);
            paramMap.put("warn_rows", warnRows);
        }
    }

    private DynamicObject[] findImportSchemes() {
        // Loads enabled import schemes in full, at most 200 of them, found through a primary-key
        // query.
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cas_bankstaimpsche", new QFilter[]{enableFilter}, null, 200);
        return BusinessDataServiceHelper.load(idList.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("cas_bankstaimpsche"));
    }

    private void delNoFileEntry(List<Map<String, Object>> attachInfos) {
        // Collects the indexes of all header rows whose uid matches no attachment on the panel,
        // then deletes them in one call.
        List<Integer> delRowIndex = new ArrayList<>(2);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            String uid = entity.getString("uid");
            Optional<Map<String, Object>> attachInfoOptional = attachInfos.stream().filter(c -> uid.equals(c.get("uid"))).findFirst();
            if (!attachInfoOptional.isPresent()) {
                delRowIndex.add(i);
            }
        }
        int[] delRowIndexArr = delRowIndex.stream().mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, delRowIndexArr);
    }

    private void next() {
        // Activates the tab that comes after the current one in the guidecontent tab order.
        Tab tab = getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    private void previous() {
        // On the first tab it hands over to cancel, which asks or closes; otherwise it activates
        // the tab before the current one.
        Tab tab = getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                this.cancel();
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    private int transToNumber(String str) {
        //单个字母列名转换为从0开始的列号，A代表0 B代表1，无法转换时返回-1
        if (EmptyUtil.isEmpty(str) || sumStrAscii(str.toLowerCase()) < 97 || sumStrAscii(str.toLowerCase()) > 122) {
            return -1;
        } else {
            List<String> list = new ArrayList<>(2);
            list.addAll(Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"));
            return list.indexOf(str.toLowerCase());
        }
    }

    public int sumStrAscii(String str) {
        // Adds up the UTF-8 bytes as Java signed bytes, so the bytes of non-ASCII characters count
        // as negative values.
        byte[] byteStr = str.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (int i = 0; i < byteStr.length; i++) {
            sum = sum + byteStr[i];
        }
        return sum;
    }

    private void accountBankChanged() {
        // 根据开户银行返回导入方案
        DynamicObject accountBank = this.getDynamicObject("accountbank");
        if (accountBank == null) {
            return;
        }
        DynamicObjectCollection currencyCollect = accountBank.getDynamicObjectCollection("currency");
        if(EmptyUtil.isNoEmpty(currencyCollect)&&currencyCollect.size()>0) {
            this.setValue("currency", currencyCollect.get(0).getDynamicObject("fbasedataid"));
        }

        if (EmptyUtil.isEmpty(this.getValue(IMPORT_SCHEME))) {
            DynamicObject bank = accountBank.getDynamicObject("bank");
            QFilter bankFilter = new QFilter("bank", QCP.equals, bank.getLong("id"));
            bankFilter.and("enable", QCP.equals, Boolean.TRUE);
            DynamicObject importScheme = QueryServiceHelper.queryOne("cas_bankstaimpsche", "id", new QFilter[]{bankFilter});
            this.setValue(IMPORT_SCHEME, EmptyUtil.isEmpty(importScheme) ? null : importScheme.getLong("id"));
        }
    }

    private void orgChanged() {
        // A new org clears the account, because the account picker is filtered by org.
        this.setValue("accountbank", null);
    }

    public JSONObject getBankStatementPkIdCache() {
        // Returns a new JSONObject parsed from the page cache, or an empty one; changes last only
        // after the caller writes it back with setBankStatementPkIdCache.
        String cache = this.getPageCache().get(CACHE_BANKSTATEMENT_DATA);
        if (EmptyUtil.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        } else {
            return new JSONObject();
        }
    }

    public void setBankStatementPkIdCache(String data) {
        this.getPageCache().put(CACHE_BANKSTATEMENT_DATA, data);
    }

    private String getMsgSuccess() {
        // This value stands for success; recognizeExcel and fillBalanceAmount compare the tip with
        // it before each later check.
        return "";
    }
}
