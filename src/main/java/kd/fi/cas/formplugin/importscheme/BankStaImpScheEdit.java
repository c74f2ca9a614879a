/*
 * Backs the edit page of a bank statement import scheme, where each row of the entry grid maps one
 * statement field to a column of the imported file. registerListener attaches a lookup filter to
 * the field rule column. afterBindData fills an empty new scheme with one row per default field,
 * in a fixed order. propertyChanged sends field rule edits to ruleChange, which adds or removes
 * two split rows for the transaction time field. All of these read and write the same entry entity
 * in the form model, so row indexes and billfield keys are the state they share.
 */
package kd.fi.cas.formplugin.importscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 导入方案编辑页
 */
public class BankStaImpScheEdit extends AbstractBasePlugIn {
    private static final String BANK_STATEMENT = "cas_bankstatement";
    private final static String ENTRY_ENTITY = "entryentity";
    private final static String FIELD_RULE = "fieldrule";
    /**
     * The billfield key of the one default row that gets a preset extraction rule and can be split
     * into date and time rows.
     */
    private static final String TRANSTIME = "transtime"; // 交易时间

    /**
     * 初始化
     */
    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached here, before any data is bound, so every later lookup on the
        // rule column goes through the filter.
        initF7();
    }

    /**
     * F7 过滤
     */
    private void initF7() {
        // 基础资料过滤
        BasedataEdit fieldruleF7 = this.getControl(FIELD_RULE);
        fieldruleF7.addBeforeF7SelectListener(
                beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The event row gives the grid row being edited, so each row sees only the
                    // rules that apply to its own billfield.
                    int row = beforeF7SelectEvent.getRow();
                    DynamicObject rowObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
                    // The match is a substring match on extendfield. For a row whose billfield is
                    // "bizdate" the pattern is "%bizdate%", so any rule whose extendfield contains
                    // that text is listed.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("extendfield",
                            "like", "%" + rowObject.getString("billfield") + "%"));
                    // 按创建时间排序
                    showParameter.getListFilterParameter().setOrderBy("createtime");
                });
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Seeding happens only when the status text is "ADDNEW". Edit and view pages keep their
        // stored rows.
        if(formShowParameter.getStatus().toString().equals("ADDNEW")){
            int entryRowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
            // Rows already in the grid are left as they are, so the defaults are never added on
            // top of existing rows.
            if(entryRowCount>0){
                return;
            }
            // DEFAULT_FIELD keeps insertion order, so the 18 rows appear from bizdate down to
            // bankdetailno exactly as listed below.
            for (Map.Entry<String, String> entry : DEFAULT_FIELD.entrySet()) {
                String key = entry.getKey();
                String name = entry.getValue();
                int row = getModel().createNewEntryRow(ENTRY_ENTITY);
                //日期、摘要、借方金额、贷方金额为必写字段
                if (Arrays.asList("bizdate","description","debitamount","creditamount").contains(key)) {
                    getModel().setValue("mustrecord", "1", row);
                }
                getModel().setValue("billfield", key, row);
                getModel().setValue("billfieldname", name, row);
                // Only transtime has an entry in DEFAULT_FIELD_RULE. Its rule is looked up by
                // number ("time"), and if no rule with that number exists, the field is left
                // empty.
                if (TRANSTIME.equals(key)) {
                    // 设置默认提取规则
                    QFilter qFilter = new QFilter("number", "=", DEFAULT_FIELD_RULE.get(key));
                    DynamicObject defaultRule = BusinessDataServiceHelper.loadSingle(
                            "cas_bankstafieldrule",
                            "id", new QFilter[]{qFilter});
                    if (EmptyUtil.isNoEmpty(defaultRule)) {
                        // If this assignment raises ruleChange, the rule number is "time", not
                        // "date-time". The handler then only searches for split rows, and none
                        // exist yet.
                        getModel().setValue(FIELD_RULE, defaultRule.getLong("id"), row);
                    }
                }
                // Keys that have no entry in DEFAULT_FIELD_DESC get a null description, for
                // example oppbank or cashier.
                getModel().setValue("description", DEFAULT_FIELD_DESC.get(key), row);
            }

            // Refreshes the grid so the rows created in the loop are shown.
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 监听值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the field rule property is handled. Changes to any other property are ignored.
        switch (e.getProperty().getName()) {
            case FIELD_RULE:
                ruleChange(e);
                break;
            default:
        }
    }

    /**
     * 当“交易时间”字段选择编码为 date-time 的规则时，自动增加两行必写字段
     * （交易时间-年月日、交易时间-时分秒），并定位到新增的最后一行；
     * 选择其他规则时，删除这两行。
     */
    private void  ruleChange(PropertyChangedArgs e){
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject newRule = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Clearing the rule returns early, so existing split rows stay in place.
        if(EmptyUtil.isEmpty(newRule)){
            return;
        }
        DynamicObject entryRow = changeData.getDataEntity();
        // Rule changes on any row other than transtime have no effect on the grid.
        if(!"transtime".equals(entryRow.getString("billfield"))) {
            return;
        }

        // Choosing the "date-time" rule appends two required rows at the end of the grid:
        // transtime_date, then transtime_time.
        if("date-time".equals(newRule.getString("number"))){

            EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            getModel().setValue("mustrecord", "1", row);
            getModel().setValue("billfield", "transtime_date", row);
            getModel().setValue("billfieldname", ResManager.loadKDString("交易时间-年月日", "BankStaImpScheEdit_22", "fi-cas-formplugin", new Object[0]), row);
            getModel().setValue("description", ResManager.loadKDString("对应文件列名为年月日格式的交易日期", "BankStaImpScheEdit_23", "fi-cas-formplugin", new Object[0]), row);
            row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            getModel().setValue("mustrecord", "1", row);
            getModel().setValue("billfield", "transtime_time", row);
            getModel().setValue("billfieldname", ResManager.loadKDString("交易时间-时分秒", "BankStaImpScheEdit_24", "fi-cas-formplugin", new Object[0]), row);
            getModel().setValue("description", ResManager.loadKDString("对应文件列名为时分秒格式的交易时间", "BankStaImpScheEdit_25", "fi-cas-formplugin", new Object[0]), row);
            // row now holds the index of the second appended row, so the cursor lands on its
            // columnname cell, ready for the file column name.
            entryGrid.focusCell(row, "columnname");
        }else{
            // Any other rule removes the split rows. All rows are scanned because the split rows
            // can sit anywhere after earlier deletes or reordering.
            int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            List<String> rowIndexs = new ArrayList<>(2);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
                if(Arrays.asList("transtime_date","transtime_time").contains(row.getString("billfield"))) {
                    rowIndexs.add(String.valueOf(i));
                }
            }
            // There is nothing to delete, for example when switching from one rule that is not
            // date-time to another.
            if(CollectionUtils.isEmpty(rowIndexs)){
                return;
            }
            // The indexes are collected as strings and turned into an int array here. All matching
            // rows are then deleted in one call.
            int[] rows = rowIndexs.stream().mapToInt(Integer::parseInt).toArray();
            this.getModel().deleteEntryRows(ENTRY_ENTITY,rows);
        }
    }

    /**
     * Maps each default billfield key to its localized display name. It is read in insertion order
     * when seeding a new scheme.
     */
    private static Map<String, String> DEFAULT_FIELD = new LinkedHashMap<String, String>(){
        {
            put("bizdate", ResManager.loadKDString("日期", "BankStaImpScheEdit_0", "fi-cas-formplugin", new Object[0]));
            put("description", ResManager.loadKDString("摘要", "BankStaImpScheEdit_1", "fi-cas-formplugin", new Object[0]));
            put("debitamount", ResManager.loadKDString("借方金额", "BankStaImpScheEdit_2", "fi-cas-formplugin", new Object[0]));
            put("creditamount", ResManager.loadKDString("贷方金额", "BankStaImpScheEdit_3", "fi-cas-formplugin", new Object[0]));
            put("balanceamt", ResManager.loadKDString("余额", "BankStaImpScheEdit_4", "fi-cas-formplugin", new Object[0]));
            put("oppunitname", ResManager.loadKDString("对方户名", "BankStaImpScheEdit_5", "fi-cas-formplugin", new Object[0]));
            put("oppbank", ResManager.loadKDString("对方开户行", "BankStaImpScheEdit_6", "fi-cas-formplugin", new Object[0]));
            put("oppaccountnumber", ResManager.loadKDString("对方账号", "BankStaImpScheEdit_7", "fi-cas-formplugin", new Object[0]));
            put("settlementtype", ResManager.loadKDString("结算方式", "BankStaImpScheEdit_8", "fi-cas-formplugin", new Object[0]));
            put("settlementnumber", ResManager.loadKDString("结算号", "BankStaImpScheEdit_9", "fi-cas-formplugin", new Object[0]));
            put("bankcheckflag", ResManager.loadKDString("对账标识码", "BankStaImpScheEdit_10", "fi-cas-formplugin", new Object[0]));
            put("bankvouvherno", ResManager.loadKDString("明细流水号", "BankStaImpScheEdit_11", "fi-cas-formplugin", new Object[0]));
            put("sortno", ResManager.loadKDString("排序号", "BankStaImpScheEdit_12", "fi-cas-formplugin", new Object[0]));
            put("cashier", ResManager.loadKDString("柜员", "BankStaImpScheEdit_13", "fi-cas-formplugin", new Object[0]));
            put("tradenumber", ResManager.loadKDString("业务参考号", "BankStaImpScheEdit_14", "fi-cas-formplugin", new Object[0]));
            put("ratesdate", ResManager.loadKDString("起息日", "BankStaImpScheEdit_15", "fi-cas-formplugin", new Object[0]));
            put("transtime", ResManager.loadKDString("交易时间", "BankStaImpScheEdit_16", "fi-cas-formplugin", new Object[0]));
            put("bankdetailno", ResManager.loadKDString("银行流水号", "BankStaImpScheEdit_27", "fi-cas-formplugin", new Object[0]));
        }
    };

    /**
     * Maps a billfield key to the number of the cas_bankstafieldrule record preset for it. Only
     * transtime has one.
     */
    private static Map<String, String> DEFAULT_FIELD_RULE = new HashMap<String, String>(){
        private static final long serialVersionUID = 1L;
        {
            put("transtime", "time");
        }
    };

    /**
     * Per-field hint text shown in the description column. Debit and credit amount share resource
     * BankStaImpScheEdit_26. Fields not listed here get no description.
     */
    private static Map<String, String> DEFAULT_FIELD_DESC = new HashMap<String, String>(){
        private static final long serialVersionUID = 1L;
        {
            put("bizdate", ResManager.loadKDString("系统字段为年月日格式，例如1900.01.01。", "BankStaImpScheEdit_17", "fi-cas-formplugin", new Object[0]));
            put("balanceamt", ResManager.loadKDString("根据文件列名取数。如果没有来源，余额将缺失。", "BankStaImpScheEdit_18", "fi-cas-formplugin", new Object[0]));
            put("sortno", ResManager.loadKDString("根据文件列名取数，若无来源，则系统自动赋予排序号。", "BankStaImpScheEdit_19", "fi-cas-formplugin", new Object[0]));
            put("ratesdate", ResManager.loadKDString("系统字段为年月日格式，例如1900.01.01。", "BankStaImpScheEdit_20", "fi-cas-formplugin", new Object[0]));
            put("transtime", ResManager.loadKDString("文件列名应为年月日时分秒格式，例如1900-0-01 00:00:00。", "BankStaImpScheEdit_21", "fi-cas-formplugin", new Object[0]));
            put("debitamount", ResManager.loadKDString("借贷金额相同列名时，请设置借贷金额的取数规则。", "BankStaImpScheEdit_26", "fi-cas-formplugin", new Object[0]));
            put("creditamount", ResManager.loadKDString("借贷金额相同列名时，请设置借贷金额的取数规则。", "BankStaImpScheEdit_26", "fi-cas-formplugin", new Object[0]));
        }
    };
}
