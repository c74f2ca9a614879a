/*
 * Drives a difference-matching dialog between bank transaction details and business bills. Both
 * come in as Base64-serialized show parameters and fill two grids, each ending with a locked,
 * highlighted sum row whose index is kept in the page cache. The user types matched receipt or
 * payment amounts on business rows, and the business sum row is recalculated on each change. When
 * OK is pressed, beforeClick validates the totals and each row. click then sends one match record
 * per transaction and business row pair to a remote matching service, logs them, returns the
 * selected bill-type keys to the parent and closes.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class DifferMatchPlugin extends AbstractListPlugin {
    /**
     * Key of the confirm button. The dialog registers a click listener only for this control, and
     * both beforeClick and click act only on this key.
     */
    private static final String BTNOK = "btnok";
    /**
     * Field read from each transaction detail and passed unchanged into every match record built
     * for that transaction.
     */
    private static final String BANKCHECKFLAG = "bankcheckflag";
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // Both custom parameters must be non-empty or no rows are created at all. The transaction
        // grid gets one row per detail plus one sum row, so with three details the sum row lands
        // at index 3.
        super.afterCreateNewData(e);
        //交易明细
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String transDetailsStr = (String) customParams.get("transdetails");
        String bizBillStr = (String) customParams.get("bizBills");
        if (EmptyUtil.isEmpty(transDetailsStr) || EmptyUtil.isEmpty(bizBillStr)) {
            return;
        }
        DynamicObjectCollection transDetails = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(transDetailsStr);
        Map<String, DynamicObjectCollection> allSelectBills = (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(bizBillStr);
        // Flattens the per-bill-type collections only to count rows for the business grid. The
        // rows themselves are filled per key below so each row knows its bill type.
        List<DynamicObject> allBizBills = new ArrayList<>(10);
        for (DynamicObjectCollection bizBillList : allSelectBills.values()) {
            allBizBills.addAll(bizBillList);
        }
        IDataModel model = this.getModel();
        model.appendEntryRow("entryentity", 0, transDetails.size() + 1); // 选择的流水条目数量+增加的合计行
        int rowIndex = 0;
        EntryGrid entryGrid = this.getControl("entryentity");
        for (DynamicObject transDetail : transDetails) {
            model.setValue("billno", transDetail.getString("billno"), rowIndex);
            model.setValue("currency", transDetail.getLong("currency"), rowIndex);
            model.setValue("creditamount", transDetail.getBigDecimal("creditamount"), rowIndex);
            model.setValue("debitamount", transDetail.getBigDecimal("debitamount"), rowIndex);
            rowIndex++;
        }

        // An empty detail collection gives zero here instead of an empty Optional.
        BigDecimal creditAmtSum =
            transDetails.stream().map(v -> v.getBigDecimal("creditamount")).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        BigDecimal debitAmtSum =
            transDetails.stream().map(v -> v.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 合计
        model.setValue("billno", ResManager.loadKDString("合计", "DifferMatchPlugin_0", "fi-cas-formplugin"), rowIndex);
        model.setValue("creditamount", creditAmtSum, rowIndex);
        model.setValue("debitamount", debitAmtSum, rowIndex);
        model.setValue("sumrow", true, rowIndex);
        // Written to the page cache so that beforeClick can find the transaction totals without
        // searching the grid.
        this.getPageCache().put("totalDetailIndex", String.valueOf(rowIndex)); // 交易明细合计行索引
        // The range includes transDetails.size(), so every transaction row and the sum row are
        // locked. With two details it locks rows 0, 1 and 2.
        int[] rowArr = IntStream.rangeClosed(0, transDetails.size()).toArray();
        // 设置合计行背景色、控件为锁定状态不允许编辑
        setSumRowBackColor(rowIndex, "entryentity");
        entryGrid.setRowLock(true, rowArr);

        // 业务单据条目行数量
        model.appendEntryRow("bizbillentry", 0, allBizBills.size() + 1);
        int bizRowIndex = 0;
        for (Map.Entry<String, DynamicObjectCollection> bizEntry : allSelectBills.entrySet()) {
            String bizBillKey = bizEntry.getKey();
            // Each bizBills key is expected to have an entry in this map. The first field of its
            // left list names the unmatched-amount field handed to the helper.
            Pair<List<String>, String> pair = ManualMatchPlugin.matchFieldMap.get(bizBillKey);
            DynamicObjectCollection bizBills = bizEntry.getValue();
            // 处理未匹配金额
            String unMatchAmtField = pair.getLeft().get(0);
            // The helper is called twice, once for the receipt direction (true) and once for
            // payment (false). Both results are keyed by bill id as a string, which is how the
            // rows below read them.
            Map<String, BigDecimal> unMatchAmtRec =
                ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillKey, true, unMatchAmtField, false);
            Map<String, BigDecimal> unMatchAmtPay =
                ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillKey, false, unMatchAmtField, false);
            for (DynamicObject bizBill : bizBills) {
                // Drops the first five characters of the key, so "list_cas_recbill" is stored as
                // "cas_recbill". click later compares this stored form against "cas_exchangebill".
                model.setValue("bizbilltype", bizBillKey.substring(5), bizRowIndex);
                model.setValue("bizbillid", bizBill.get("id"), bizRowIndex);
                // 带分录的单据记录分录id
                if ("list_cas_agentpaybill".equals(bizBillKey) || "list_fca_transupbill".equals(bizBillKey)
                    || "list_fca_transdownbill".equals(bizBillKey)) {
                    // The agent pay bill keeps its entry id under "entry.id", while the two
                    // transfer bills use "entrys.id". Other bill types leave bizbillentryid unset.
                    String entryIdField = "list_cas_agentpaybill".equals(bizBillKey) ? "entry.id" : "entrys.id";
                    model.setValue("bizbillentryid", bizBill.get(entryIdField), bizRowIndex);
                }
                setBizCurrency(model, bizBill, bizBillKey, bizRowIndex);
                model.setValue("bizbillno", bizBill.getString("billno"), bizRowIndex); // 业务单据编号
                model.setValue("unmatchrecamount", unMatchAmtRec.get(bizBill.getString("id")), bizRowIndex); // 未匹配收款金额
                model.setValue("unmatchpayamount", unMatchAmtPay.get(bizBill.getString("id")), bizRowIndex); // 未匹配付款金额
                // Only the bill number and the two unmatched amounts are disabled, so the match
                // amount fields stay editable on each business row.
                this.getView().setEnable(false, bizRowIndex, "bizbillno", "unmatchrecamount", "unmatchpayamount");
                bizRowIndex++;
            }
        }
        // 业务单据合计行
        // 合计
        model.setValue("bizbillno", ResManager.loadKDString("合计", "DifferMatchPlugin_0", "fi-cas-formplugin"), bizRowIndex);
        model.setValue("bizsumrow", true, bizRowIndex);
        setSumRowBackColor(bizRowIndex, "bizbillentry");
        EntryGrid bizEntryGrid = this.getControl("bizbillentry");
        // Unlike the transaction grid, only the sum row is locked here, so that business rows
        // still accept match amounts.
        bizEntryGrid.setRowLock(true, new int[] {bizRowIndex});
        // Read by calcMatchAmtSum and beforeClick to locate the business sum row.
        this.getPageCache().put("totalBizIndex", String.valueOf(bizRowIndex)); // 业务单据合计行索引
    }

    /**
     * Picks the currency fields by bill type. Receipt and transfer-style bills use "currency" for
     * both columns, and pay bills use "dpcurrency" for both. Every other key uses "buyingcurrency"
     * for the credit column and "sellingcurrency" for the debit one.
     */
    private void setBizCurrency(IDataModel model, DynamicObject bizBill, String bizBillKey, int bizRowIndex) {
        if (Arrays
            .asList("list_cas_recbill", "list_fca_transupbill", "list_fca_transdownbill", "list_ifm_transhandlebill")
            .contains(bizBillKey)) {
            model.setValue("bizcreditcurrency", bizBill.getLong("currency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("currency"), bizRowIndex);
        } else if (Arrays.asList("list_cas_paybill", "list_cas_agentpaybill").contains(bizBillKey)) {
            model.setValue("bizcreditcurrency", bizBill.getLong("dpcurrency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("dpcurrency"), bizRowIndex);
        } else {
            model.setValue("bizcreditcurrency", bizBill.getLong("buyingcurrency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("sellingcurrency"), bizRowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only edits to the two match amount fields trigger a recalculation of the business sum
        // row. All other properties are ignored.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "matchcreditamount":
                calcMatchAmtSum("matchcreditamount");
                break;
            case "matchdebitamount":
                calcMatchAmtSum("matchdebitamount");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Runs before click. Cancelling the event here keeps click from sending anything. The
        // checks run in a fixed order and stop at the first failure, each showing its own tip.
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            String totalDetailIndex = this.getPageCache().get("totalDetailIndex"); // 交易明细合计行索引
            String totalBizIndex = this.getPageCache().get("totalBizIndex");
            BigDecimal creditAmtSum =
                (BigDecimal) this.getModel().getValue("creditamount", Integer.parseInt(totalDetailIndex));
            BigDecimal debitAmtSum =
                (BigDecimal) this.getModel().getValue("debitamount", Integer.parseInt(totalDetailIndex));
            BigDecimal matchCreditAmtSum =
                (BigDecimal) this.getModel().getValue("matchcreditamount", Integer.parseInt(totalBizIndex));
            BigDecimal matchDebitAmtSum =
                (BigDecimal) this.getModel().getValue("matchdebitamount", Integer.parseInt(totalBizIndex));
            // Compares signed net totals (receipts minus payments) on both sides by value, so
            // 100.00-0 and 100-0 are equal. The individual matched amounts, not the unmatched
            // ones, are totalled in the business sum row.
            if (creditAmtSum.subtract(debitAmtSum).compareTo(matchCreditAmtSum.subtract(matchDebitAmtSum)) != 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "匹配失败。不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。",
                        "DifferMatchPlugin_1", "fi-cas-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
            //自身的合计行不在 匹配时判断
            List<DynamicObject> entrys =
                    entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow")).collect(Collectors.toList());
            for (DynamicObject bizEntry : entrys) {
                BigDecimal matchCreditAmount = bizEntry.getBigDecimal("matchcreditamount");
                BigDecimal matchDebitAmount = bizEntry.getBigDecimal("matchdebitamount");
                // A row must carry either a receipt match or a payment match, never both.
                if (EmptyUtil.isNoEmpty(matchCreditAmount) && EmptyUtil.isNoEmpty(matchDebitAmount)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "匹配失败。同一行中本次参与匹配收款金额与本次参与匹配付款金额不允许同时有值。", "DifferMatchPlugin_2", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                BigDecimal unMatchRecAmount = bizEntry.getBigDecimal("unmatchrecamount");
                // A filled match amount must settle the whole unmatched amount, so partial
                // matching of one row is refused. compareTo makes 50.00 equal to 50.
                if (EmptyUtil.isNoEmpty(matchCreditAmount) && matchCreditAmount.compareTo(unMatchRecAmount) != 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("匹配失败。本次参与匹配收款金额必须等于未匹配收款金额。", "DifferMatchPlugin_3", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                BigDecimal unMatchPayAmount = bizEntry.getBigDecimal("unmatchpayamount");
                if (EmptyUtil.isNoEmpty(matchDebitAmount) && matchDebitAmount.compareTo(unMatchPayAmount) != 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("匹配失败。本次参与匹配付款金额必须等于未匹配付款金额。", "DifferMatchPlugin_4", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Clicks on any other key skip the match block but still return an empty key list and
        // close the dialog.
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        //返回父页面的业务单据标识
        List<String> bizBillKeyList = new ArrayList<>(10);
        if (BTNOK.equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String transDetailsStr = (String) customParams.get("transdetails");
            String bizBillStr = (String) customParams.get("bizBills");
            if (EmptyUtil.isEmpty(transDetailsStr) || EmptyUtil.isEmpty(bizBillStr)) {
                // Returns without closing when either parameter is empty, so the dialog stays
                // open.
                return;
            }
            // 是否是自动确认
            boolean autoConfirm = (boolean) customParams.get("autoConfirm");
            DynamicObjectCollection transDetails =
                (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(transDetailsStr);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
            List<DynamicObject> entrys =
                entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow")).collect(Collectors.toList());
            Map<String, DynamicObjectCollection> allSelectBills =
                (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(bizBillStr);
            //流水笔数*业务单据类型数
            List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size() * allSelectBills.size());
            bizBillKeyList.addAll(allSelectBills.keySet());
            // One generated id is shared by every record built in this confirm, which ties the
            // whole batch together.
            String thisOpnumber = DB.genGlobalLongId() + "";
            // Stays empty unless auto-confirm is set. The ids are re-added for each transaction,
            // and the set keeps each bill id once.
            Set<Object> autoRecPayBizBillIdSet=new HashSet(16);
            for (DynamicObject transDetail : transDetails) {
                // The source direction comes from the transaction: receipt when it has a credit
                // amount, otherwise payment.
                String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount"))?"bei_intelrec":"bei_intelpay";
                if (autoConfirm) {
                    autoRecPayBizBillIdSet.addAll(entrys.stream().map(v -> v.get("bizbillid")).collect(Collectors.toSet()));
                }
                for (DynamicObject bizEntry : entrys) {
                    // The row's direction and amount come from whichever match field is filled.
                    // beforeClick has already rejected rows with both filled.
                    BigDecimal amount = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount"))
                        ? bizEntry.getBigDecimal("matchcreditamount") : bizEntry.getBigDecimal("matchdebitamount");
                    String tDataEntityType = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount"))
                        ? "bei_intelrec" : "bei_intelpay";
                    String traceType = "";
                    //兑换单按收付方向设置买入/卖出类型
                    String bizBillType = (String) bizEntry.get("bizbilltype");
                    if ("cas_exchangebill".equals(bizBillType)) {
                        // Exchange bills record buy for a receipt match and sell for a payment
                        // match. All other bill types pass an empty trace type.
                        traceType = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount")) ? "buy" : "sell";
                    }
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(tDataEntityType,
                            transDetail.getString("billno"), transDetail.getLong("id"),
                        (String)bizEntry.get("bizbilltype"), (String)bizEntry.get("bizbillno"), bizEntry.getLong("bizbillid"),
                        bizEntry.getLong("bizbillentryid"), transDetail.getLong("currency"),
                        traceType, amount, transDetail.getString(BANKCHECKFLAG), transDetail.getDate("bizdate"),
                            thisOpnumber, "");
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);
                   tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
            // Sends the whole batch in one call, tagged with the difference-match way value and
            // carrying the auto-confirm id set. The log is written only after this call returns.
            DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                    new Object[] {tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(),null,true,autoRecPayBizBillIdSet});
            CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        }
        this.getView().returnDataToParent(bizBillKeyList);
        this.getView().close();
    }

    private void calcMatchAmtSum(String amtProp) {
        // Writing the total inside beginInit/endInit keeps the sum row's own change from firing
        // propertyChanged again. updateView then pushes the new value to the client.
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
        List<DynamicObject> entrys =
                entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow")).collect(Collectors.toList());
        // Example: matched credit amounts of 100, 0 and 50 on three rows give 150 on the sum row.
        BigDecimal totalAmt =
            entrys.stream().map(v -> v.getBigDecimal(amtProp)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        String totalBizIndex = this.getPageCache().get("totalBizIndex");
        this.getModel().setValue(amtProp, totalAmt, Integer.parseInt(totalBizIndex));
        this.getModel().endInit();
        this.getView().updateView(amtProp, Integer.parseInt(totalBizIndex));
    }

    /**
     * 设置合计行背景色
     * 
     * @param rowIndex 行
     * @param entryName 控件key
     */
    private void setSumRowBackColor(int rowIndex, String entryName) {
        // Builds a row style for a single row and sends it through the client proxy to the grid
        // named by entryName. buildStyle and build run before invokeControlMethod so the style is
        // complete when applied.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        rowStyleBuilder.setRows(new int[] {rowIndex});
        rowStyleBuilder.setForeColor("#45cdff");
        rowStyleBuilder.setBackColor("#fff4d9");
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, entryName);
    }
}
