/*
 * Keeps the draft entry "cas_draftinfo" of a payment bill ("cas_paybill") or payment application
 * bill ("cas_payapplybill") in step with the drafts the user selects and the transfer amounts
 * typed on each row. propertyChanged dispatches on the changed field. A new draft selection goes
 * to updateDraftInfo, which rebuilds the entry rows, and on payment bills then goes on to
 * updateDraftTotalAmount. A "transamount" edit is checked against a range, reverted if it falls
 * outside, and then the totals are recomputed. Both paths reload the saved bill by "billno" so
 * that amounts already stored are reused. On payment application bills the totals are grouped by
 * the 1-based "srcbillindex" and written to the "cas_payinfo" row srcbillindex-1.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 票据信息组件plugin
 */
public class CasBillDraftInfoPlugin extends AbstractBillPlugIn {

    /**
     * 字段改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The entity name decides which branch runs in both helpers. The helpers act only on
        // "cas_paybill" and "cas_payapplybill".
        String billType = this.getModel().getDataEntityType().getName(); // 单据类型 cas_paybill-付款单 、cas_payapplybill-付款申请单
        String key = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        // Only the first change in the set is used. For a draft selection this index is the
        // "cas_payinfo" row that was clicked. For "transamount" it is the "cas_draftinfo" row.
        int index = data[0].getRowIndex(); // 当前操作的行索引
        switch (key) {
            case "draftbill":
            case "entry_draftbill":
                // 票据信息编辑框
                DynamicObjectCollection draftbillColl = (DynamicObjectCollection) data[0].getNewValue(); // 被选中的本单据的票据
                // The rows are rebuilt before the total is computed, so the sum below reads the
                // new rows.
                updateDraftInfo(draftbillColl, billType, index);
                // 票据总金额
                if ("cas_paybill".equals(billType)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
                    // Payment application bills get no total recomputation here. Their per-row
                    // totals change only when a transfer amount is edited.
                    updateDraftTotalAmount(entryEntity, billType, index);
                }
                break;
            case "transamount":
                // 校验转让金额并重新计算票据抵付总金额 (转让金额：标准票据金额~可转让最大值)
                BigDecimal transamount = (BigDecimal) data[0].getNewValue();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");

                // 获取 转让金额的 取值范围
                // 【标准票据金额】
                BigDecimal standardbillamount = entryEntity.get(index).getDynamicObject("draftbillinfo").getBigDecimal("standardbillamount");

                DynamicObject draftDy = entryEntity.get(index).getDynamicObject("draftbillinfo");
                // The single draft is wrapped in a collection because
                // DraftHelper.getNewestAvailamountMap takes a collection and returns amounts keyed
                // by draft id. Here it is called with "draft", while updateDraftInfo passes
                // "settlenumber".
                DynamicObjectCollection draftColl = new DynamicObjectCollection(draftDy.getDynamicObjectType(), null);
                draftColl.add(draftDy);
                Map<Long, BigDecimal> draftAndAmountMap = DraftHelper.getNewestAvailamountMap(draftColl, "draft");
                BigDecimal availableAmount = draftAndAmountMap.get(draftDy.getLong("id"));

                // 票据实体中已经保存的转让金额
                HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
                // 已保存的单据 且 由票据组件上传的票据
                String billNoStr = (String) getModel().getValue("billno");
                // Only a bill that has a number can already be stored. The exists check keeps
                // loadSingle from running for a number that was never saved.
                if (EmptyUtil.isNotEmpty(billNoStr)) {
                    // 单据已经保存
                    String entityName = billType.equals("cas_payapplybill") ? "cas_payapplybill" : "cas_paybill";
                    QFilter[] filters = {new QFilter("billno", "=", billNoStr)};
                    boolean isExists = QueryServiceHelper.exists(entityName, filters);
                    if (isExists) {
                        // 非首次创建
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                        DynamicObjectCollection entrysDB = payBill.getDynamicObjectCollection("cas_draftinfo");
                        // 已保存的转让金额
                        draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(
                                v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                    }

                }
                // 已保存的转让金额
                BigDecimal savedAmount = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(draftIdDealAmountMapDB) && draftIdDealAmountMapDB.size() > 0) {
                    DynamicObjectCollection entryEntityData = this.getModel().getEntryEntity("cas_draftinfo");
                    long draftId = entryEntityData.get(index).getDynamicObject("draftbillinfo").getLong("id");
                    // A draft that is not on the saved bill counts as zero already-saved amount.
                    savedAmount = draftIdDealAmountMapDB.get(draftId);
                    if (null == savedAmount) {
                        savedAmount = BigDecimal.ZERO;
                    }
                }
                BigDecimal oldAmount = (BigDecimal) data[0].getOldValue();
                // 转让金额 最大值 = 之前已保存的转让金额 + 上一次的可用金额。
                BigDecimal rowSumAmount = savedAmount.add(availableAmount);
                // 修改后的转让金额 不得小于标准票据金额， 也不得超过转让金额最大值
                if (standardbillamount.compareTo(transamount) > 0 || rowSumAmount.compareTo(transamount) < 0) {
                    // 转让金额修改的不合法 恢复为原值
                    getView().showErrorNotification(String.format(ResManager.loadKDString("修改后的文案为：转让金额范围为0.01~%s。",
                            "CasBillDraftInfoPlugin_0", "fi-cas-formplugin"), rowSumAmount));
                    // The previous value is written back to the same row. The error message shows
                    // rowSumAmount as the upper bound.
                    this.getModel().setValue("transamount", oldAmount, index);
                }
                // This runs after a revert as well, so the totals always reflect the value left on
                // the row.
                updateDraftTotalAmount(entryEntity, billType, index);
                break;
            default:
                break;
        }
    }


    /**
     * 更新票据总金额(转让金额合计)
     *
     * @param entryEntity 票据信息(子单据)
     * @param billType    单据类型(付款单、付款申请单)
     * @param index       该行索引
     */
    private void updateDraftTotalAmount(DynamicObjectCollection entryEntity, String billType, int index) {

        // 票据总金额
        if ("cas_paybill".equals(billType)) {
            // On a payment bill, an empty entry leaves the "draftamttotal" label and the amounts
            // unchanged.
            if (EmptyUtil.isNoEmpty(entryEntity) && entryEntity.size() > 0) {
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                // The total is the plain sum of "transamount" over every row of the entry.
                BigDecimal draftAmountSum = entryEntity.stream() // 票据总金额(转让金额合计)
                        .map(d -> d.getBigDecimal("transamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if (Objects.nonNull(currency)) {
                    // The user's number format is given the currency sign, and the currency's
                    // "amtprecision" as its minimum fraction digits. Without a currency, the raw
                    // BigDecimal text is shown.
                    String sign = currency.getString("sign"); // 币别金额格式
                    FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    fobj.getCurrencyFormat().setCurrencySymbols(sign);
                    fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
                    Format currencyFormat = FormatFactory.get(FormatTypes.Currency)
                            .getFormat(fobj);
                    ((Label) this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
                } else {
                    ((Label) this.getControl("draftamttotal")).setText(draftAmountSum.toString());
                }
                // Only row 0 of "e_payableamt" and "e_actamt" is filled, and only while it is
                // exactly zero. Amounts the user has already entered, or a null value, are left
                // alone.
                BigDecimal ePayableAmt = (BigDecimal) this.getModel().getValue("e_payableamt", 0);
                if (ePayableAmt != null && ePayableAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("e_payableamt", draftAmountSum, 0);
                }
                BigDecimal eActAmt = (BigDecimal) this.getModel().getValue("e_actamt", 0);
                if (eActAmt != null && eActAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("e_actamt", draftAmountSum, 0);
                }
            }
        } else if ("cas_payapplybill".equals(billType)) {
            // 按源单行汇总转让金额
            Map<Integer, BigDecimal> money = new HashMap<>();
            // Transfer amounts are summed per source row. For example, rows with srcbillindex 1, 1
            // and 2 and amounts 100, 50 and 30 give {1=150, 2=30}.
            for (DynamicObject entry : entryEntity) {
                //srcindex 源单行index
                Integer srcindex = entry.getInt("srcbillindex");
                BigDecimal totalmoney = BigDecimal.ZERO;
                if (!money.containsKey(srcindex)) {
                    totalmoney = entry.getBigDecimal("transamount");
                    money.put(entry.getInt("srcbillindex"), totalmoney);
                } else {
                    totalmoney = entry.getBigDecimal("transamount").add(money.get(srcindex));
                    money.put(entry.getInt("srcbillindex"), totalmoney);
                }
            }
            //当前操作行
            Integer srcbillindex = this.getModel().getEntryEntity("cas_draftinfo").get(index).getInt("srcbillindex");
            // "srcbillindex" is the 1-based Seq of the "cas_payinfo" row, so srcbillindex 2
            // addresses payinfo row 1.
            int payinfoIndex = srcbillindex - 1;
            BigDecimal draftamttotal = money.get(srcbillindex);
            this.getModel().setValue("entry_draftamttotal", draftamttotal, payinfoIndex);
            // 若付款金额为空,或者为零，则带出本次抵付金额
            Object payeeamount = this.getModel().getValue("entry_payeeamount", payinfoIndex);
            // The payee amount is filled only when it is null or numerically zero, so a value the
            // user typed is kept.
            if (payeeamount == null || BigDecimal.ZERO.compareTo(new BigDecimal(payeeamount.toString())) == 0) {
                this.getModel().setValue("entry_payeeamount", draftamttotal, payinfoIndex);
                // 若源单不为空,则带出付款申请单据体付款金额
                Object entry_applyid = this.getModel().getValue("entry_applyid", payinfoIndex);
                if (entry_applyid != null) {
                    DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_payapplyentry");
                    for (int i = 0; i < payApplyEntry.size(); i++) {
                        // The first "cas_payapplyentry" row whose "e_splitid" equals the payinfo
                        // row's "entry_applyid" receives the same total. Later matches are
                        // skipped.
                        if (payApplyEntry.get(i).get("e_splitid").equals(entry_applyid)) {
                            this.getModel().setValue("e_payeeamount", draftamttotal, i);
                            break;
                        }
                    }
                }
            }
            // Only the affected "cas_payinfo" row is refreshed.
            this.getView().updateView("cas_payinfo", payinfoIndex);
        }
    }

    /**
     * 根据票据组件中存储的票据刷新票据信息
     *
     * @param draftbillColl 编辑框(组件)中存储的用户新选取的票据
     * @param billType      单据类型：付款申请单、付款单。
     * @param index         被点击的票据信息行索引
     */
    private void updateDraftInfo(DynamicObjectCollection draftbillColl, String billType, int index) {
        List<Integer> deleteEntryRowsList = new ArrayList<>(10);
        // This handles a selection emptied by the user. An application bill whose draft entry is
        // already empty is cleared and the method returns. An application bill with rows falls
        // through, loses the rows of this source row and gets none added.
        if (EmptyUtil.isEmpty(draftbillColl) || draftbillColl.size() < 1) {  // 用户在票据框中删除数据后
            if ("cas_payapplybill".equals(billType)) {
                // 单据类型为付款申请单
                DynamicObjectCollection draftinfos = this.getModel().getEntryEntity("cas_draftinfo");
                if (EmptyUtil.isEmpty(draftinfos) || draftinfos.size() < 1) {
                    this.getModel().deleteEntryData("cas_draftinfo");
                    return;
                }
            } else if ("cas_paybill".equals(billType)) {
                // 单据类型为付款单
                this.getModel().deleteEntryData("cas_draftinfo");
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                BigDecimal draftAmountSum = BigDecimal.ZERO;
                if (Objects.nonNull(currency)) {
                    String sign = currency.getString("sign"); // 币别金额格式
                    FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    fobj.getCurrencyFormat().setCurrencySymbols(sign);
                    fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
                    Format currencyFormat = FormatFactory.get(FormatTypes.Currency)
                            .getFormat(fobj);
                    ((Label) this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
                } else {
                    ((Label) this.getControl("draftamttotal")).setText(draftAmountSum.toString());
                }
                return;
            }
        }
        Integer entryindex = null;// 源单行index
        if ("cas_paybill".equals(billType)) {
            // A payment bill has a single source row, so every rebuilt row gets srcbillindex 1.
            entryindex = Integer.valueOf("1");
        } else if ("cas_payapplybill".equals(billType)) {
            // 单据类型为付款申请单
            // 得到当前行对应的源单行序号
            DynamicObjectCollection payinfo = this.getModel().getEntryEntity("cas_payinfo");
            // The source row number is the 1-based Seq of the clicked "cas_payinfo" row, not its
            // 0-based index.
            entryindex = (Integer) payinfo.get(index).get("Seq");

        }
        // 单据类型为付款申请单
        if ("cas_payapplybill".equals(billType)) {
            DynamicObjectCollection draftInfos = this.getModel().getEntryEntity("cas_draftinfo");
            if (EmptyUtil.isNoEmpty(draftInfos) && draftInfos.size() > 0) {
                // 收集【应付票据信息】分录中 票据为空 或 对应当前源单行的行
                for (int i = 0; i < draftInfos.size(); i++) {
                    int srcbillindex = draftInfos.get(i).getInt("srcbillindex");
                    DynamicObject draftbillinfo = draftInfos.get(i).getDynamicObject("draftbillinfo");
                    // Rows without a draft, and rows belonging to the clicked payinfo row
                    // (srcbillindex - 1 == index), are removed. Rows of other source rows stay.
                    // The indices are collected in ascending order and deleted in a single call.
                    if (EmptyUtil.isEmpty(draftbillinfo) || srcbillindex - 1 == index) {
                        deleteEntryRowsList.add(i);
                    }
                }
                // 【应付票据信息】删除行
                int[] delRowIndexArr = deleteEntryRowsList.stream().mapToInt(Integer::valueOf).toArray();
                this.getModel().deleteEntryRows("cas_draftinfo", delRowIndexArr);
            }
        } else if ("cas_paybill".equals(billType)) {
            // 单据类型为付款单－ 此时【应付票据信息】分录中的所有的抵付记录都需要被删除
            this.getModel().deleteEntryData("cas_draftinfo");
        }
        // 重新生成【应付票据信息】分录中各行票据及其转让金额
        // 设置批量新增entry分录数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //1.开启初始化
        model.beginInit();
        // The batch creation is bracketed by beginInit/endInit. The fields are declared in this
        // order: draft, currency, transfer amount, log id, bill type, source row. The values
        // passed to addRow must follow the same order.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbillinfo", new Object[0]);
        vs.addField("paybillcurrency", new Object[0]);
        vs.addField("transamount", new Object[0]);
        vs.addField("draftbilllogid", new Object[0]);
        vs.addField("srcbilltype", new Object[0]);
        vs.addField("srcbillindex", new Object[0]);
        // 票据实体中已经保存的转让金额
        HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
        // 票据实体中已经保存的操作日志id
        HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
        // 已保存的单据 且 由票据组件上传的票据
        String billNo = (String) getModel().getValue("billno");
        // The stored bill is read so that drafts already saved on it keep their saved transfer
        // amount and operation log id when the selection is re-made.
        if (EmptyUtil.isNotEmpty(billNo)) {
            // 单据已经保存
            String entityName = billType.equals("cas_payapplybill") ? "cas_payapplybill" : "cas_paybill";
            QFilter[] filters = {new QFilter("billno", "=", billNo)};
            boolean isExists = QueryServiceHelper.exists(entityName, filters);
            if (isExists) {
                // 非首次创建
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                DynamicObjectCollection entrysDB = payBill.getDynamicObjectCollection("cas_draftinfo");
                // 已保存的转让金额
                draftIdDealAmountMapDB = entrysDB.stream().collect(Collectors.toMap(
                        v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                // 已保存的操作日志id
                draftIdLogIdMapDB = entrysDB.stream().collect(Collectors.toMap(
                        v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

            }
        }
        // 根据票据字段【结算号】查询票据的实时可用金额
        Map<Long, BigDecimal> draftIdAndAvailaAmountMap = DraftHelper.getNewestAvailamountMap(draftbillColl, "settlenumber");

        for (DynamicObject entryInfo : draftbillColl) {
            // Each selected item carries the draft under "fbasedataid". Its id and currency fill
            // the new row.
            long draftId = entryInfo.getDynamicObject("fbasedataid").getLong("id");
            // A saved amount takes priority over the live available amount. A draft saved with 300
            // shows 300 even if 200 is now available, while a newly added draft shows its
            // available amount.
            BigDecimal savedTransamount = draftIdDealAmountMapDB.get(draftId);
            Long draftBillLogId = draftIdLogIdMapDB.get(draftId);
            // 判断当前该条关联关系是否已经存在，若不存在-展示该票据本次可用金额
            BigDecimal displayTransamount = EmptyUtil.isEmpty(savedTransamount) ?
                    draftIdAndAvailaAmountMap.get(draftId) : savedTransamount;
            // Drafts not found on the saved bill get log id 0.
            long displayLogId = EmptyUtil.isEmpty(draftBillLogId) ? 0L : draftBillLogId;
            // 票据id, 票据币别, 转让金额, 操作日志id, 单据类型, 源单行index
            vs.addRow(new Object[]{draftId, entryInfo.getDynamicObject("fbasedataid")
                    .getDynamicObject("currency").getLong("id"), displayTransamount
                    , displayLogId, billType, entryindex});
        }
        // 批量新增
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        //2.结束初始化
        model.endInit();
        // The grid is refreshed after endInit so the batch-created rows are shown.
        this.getView().updateView("cas_draftinfo");
    }

}
