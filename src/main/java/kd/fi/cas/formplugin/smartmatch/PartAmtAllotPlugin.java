/*
 * Lets a user split bank transaction details across business bills by partial amounts, then
 * confirms the resulting matches. afterCreateNewData builds a grid with one row per detail and
 * bill pair plus a locked total row, and stores the detail and bill amounts in the page cache. The
 * autofill toolbar item fills receive amounts by proportion, propertyChanged keeps the total row
 * and a cached list of receive amounts current, and beforeClick checks that list when OK is
 * pressed. click then rebuilds an id-to-amount map from the grid, sends the nonzero pairs to the
 * bei matching service and logs them. The static getRecMatchAmtMap runs the same allocation but
 * returns amounts keyed by ids.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 部分前台匹配 对象拆分——部分金额
 */
public class PartAmtAllotPlugin extends AbstractListPlugin implements ItemClickListener {

    /**
     * 构建子分录，从而达到构建一对多拆分的目的
     **/
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // True selects the receipt side, which reads creditamount and unmatchamtrec; false selects
        // the payment side, which reads debitamount and unmatchamtpay.
        Boolean recFlag = (Boolean)customParams.get("transDetailType");
        List<String> bizBillIds = ((JSONArray)customParams.get("bizBillId")).toJavaList(String.class);
        String bizBillKey = (String)customParams.get("bizBillKey");
        String detailAmtField = recFlag ? "creditamount" : "debitamount";

        DynamicObjectCollection transDetails = getTransDetailColl(recFlag);
        // Drops the first five characters of the list key to get the entity name, so
        // "list_cas_agentpaybill" becomes "cas_agentpaybill".
        String bizEntity = bizBillKey.substring(5);
        Pair<List<String>, String> pair = ManualMatchPlugin.matchFieldMap.get(bizBillKey);
        String queryField = pair.getRight();
        // 根据业务单据ID、查询业务单据相关信息
        List<Long> idList = new ArrayList<>(bizBillIds.size());
        // 分录ID集合
        List<Long> entryIdList = new ArrayList<>(bizBillIds.size());
        // Only the first id decides the format: either every element is "billId,entryId" or every
        // element is a plain bill id. click reads the cached flag later, so it must match the ids
        // that were passed.
        Boolean haveEntryId = bizBillIds.get(0).contains(",");
        this.getPageCache().put("haveEntryIdKey",haveEntryId.toString());
        for (String bizBillId : bizBillIds) {
            if (haveEntryId) {
                String[] idStr = bizBillId.split(",");
                idList.add(Long.valueOf(idStr[0]));
                entryIdList.add(Long.valueOf(idStr[1]));
            } else {
                idList.add(Long.valueOf(bizBillId));
            }
        }
        QFilter idFilter = new QFilter("id","in",idList);
        // 是否部分落单
        String entryName = "";
        boolean entrySelected = false;
        // 委付报(付款单)
        if ("list_cas_agentpaybill".equals(bizBillKey) && entryIdList.size() > 0) {
            // Entry ids narrow an agent pay bill query only when they were passed, and only then
            // does entrySelected become true.
            entryName = "entry.";
            idFilter.and(entryName + "id", "in", entryIdList);
            entrySelected = true;
        } else if ("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey)) {
            entryName = "entrys.";
            idFilter.and(entryName + "id", "in", entryIdList);
        }
        // 业务单据未匹配金额字段
        String bizBillAmtField = ManualMatchPlugin.getRecFlowBizAmtField(bizBillKey,pair.getLeft().get(0),recFlag,haveEntryId);
        // Bills come back sorted ascending by their unmatched amount, and getTransDetailColl sorts
        // details ascending too. This is the same ordering that getRecMatchAmtMap applies to its
        // maps.
        DynamicObjectCollection bizBillColl = QueryServiceHelper.query(bizEntity, queryField, new QFilter[]{idFilter},bizBillAmtField + " asc");
        List<DynamicObject> bizBillList;
        // 委付报单据未落单处理，融合成同一条明细
        if ("list_cas_agentpaybill".equals(bizBillKey) && !entrySelected) {
            // Without selected entries the query can return one row per entry of an agent pay
            // bill, so only the first row for each bill id is kept.
            Map<Long, List<DynamicObject>> idAgentBillMap = bizBillColl.stream().collect(Collectors.groupingBy(b -> b.getLong("id")));
            bizBillList = idAgentBillMap.values().stream().map(l -> l.get(0)).collect(Collectors.toList());
        } else {
            bizBillList = new ArrayList(bizBillColl);
        }
        // 单据未匹配金额字段
        String billAmtField = recFlag ? "unmatchamtrec" : "unmatchamtpay";
        // 币别字段
        String currencyField = ManualMatchPlugin.billListFieldMap.get(bizBillKey).get(2);
        // Exchange bills have two currencies, so the buying currency is used on the receipt side
        // and the selling currency on the payment side.
        if ("list_cas_exchangebill".equals(bizBillKey)) {
            currencyField = recFlag ? "buyingcurrency" : "sellingcurrency";
        }
        IDataModel model = this.getModel();
        // 流水 * 单据
        int detailSize = transDetails.size(), bizBillSize = bizBillList.size();
        // Rows are laid out detail by detail: detail i with bill j lands at row i * bizBillSize +
        // j. checkRecAmt and autofill both depend on this layout. For example, with 2 details and
        // 3 bills, detail 1 with bill 0 is row 3.
        model.appendEntryRow("entryentity", 0, detailSize * bizBillSize);
        // 行索引
        int rowIndex = 0;
        // 全部流水金额
        List<BigDecimal> detailAmtList = new ArrayList<>(detailSize);
        // 只累计1次
        boolean bizBillAdd = true;
        // 全部业务单据未核销金额
        List<BigDecimal> bizBillAmtList = new ArrayList<>(bizBillSize);
        Object detailCurrency = null, bizbillCurrency = null;
        for (int i = 0; i < detailSize; i++) {
            DynamicObject detail = transDetails.get(i);
            // The sequence and number are written only on the first row of each detail's group,
            // because rowIndex has not yet moved forward at this point.
            model.setValue("detailseq",String.valueOf(i + 1),rowIndex);
            model.setValue("detailno",detail.getString("billno"),rowIndex);
            // 流水币别
            detailCurrency = detail.get("currency");
            model.setValue("detailcurrency",detailCurrency,rowIndex);
            BigDecimal detailAmt = detail.getBigDecimal(detailAmtField);
            model.setValue(detailAmtField,detailAmt,rowIndex);
            detailAmtList.add(detailAmt);
            for (int j = 0; j < bizBillSize; j++) {
                DynamicObject bizBill = bizBillList.get(j);
                // 流水ID
                model.setValue("detailid",detail.getLong("id"),rowIndex);
                // 业务单据ID
                model.setValue("billid",bizBill.getLong("id"),rowIndex);
                // 业务单据编号
                model.setValue("billno",bizBill.getString("billno"),rowIndex);
                // The bill seq value is -2 when there is no entry level, and the total row uses 0
                // or -1 (set below the loop). This tells the kinds of rows apart by their sign.
                Integer billSeq = StringUtils.isNotEmpty(entryName) ? (Integer) bizBill.get(entryName + "seq") : -2;
                model.setValue("billseq",billSeq,rowIndex);
                // 业务单据币别
                bizbillCurrency = bizBill.get(currencyField);
                model.setValue("bizbillcurrency",bizbillCurrency,rowIndex);
                Long billEntryId = StringUtils.isNotEmpty(entryName) ? bizBill.getLong(entryName + "id") : null;
                model.setValue("billentryid",billEntryId,rowIndex);
                // 未核销金额
                BigDecimal unMatchAmt = bizBill.getBigDecimal(bizBillAmtField);
                model.setValue(billAmtField,unMatchAmt,rowIndex);
                // Bill amounts are collected only during the first detail's pass, so each bill's
                // amount is counted once in bizBillAmtList and in its sum.
                if (bizBillAdd) {
                    bizBillAmtList.add(unMatchAmt);
                }
                rowIndex++;
            }
            bizBillAdd = false;
        }
        // 明细金额
        BigDecimal detailAmtSum = detailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 业务单据未匹配金额合计
        BigDecimal bizBillAmtSum = bizBillAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The row after the last pair is the total row. Its currencies are those of the last
        // detail and bill that were processed.
        model.setValue("detailseq",ResManager.loadKDString("合计", "PartAmtAllotPlugin_0", "fi-cas-formplugin"),rowIndex);
        model.setValue(detailAmtField,detailAmtSum,rowIndex);
        model.setValue("detailcurrency",detailCurrency,rowIndex);
        model.setValue(billAmtField,bizBillAmtSum,rowIndex);
        model.setValue("bizbillcurrency",bizbillCurrency,rowIndex);
        model.setValue("billseq",StringUtils.isNotEmpty(entryName) ? 0 : -1,rowIndex);
        EntryGrid entryGrid = this.getControl("entryentity");
        // 合计行锁定
        entryGrid.setRowLock(true,rowIndex);
        // These cached lists give beforeClick and autofill the amounts in the same detail and bill
        // order as the grid rows.
        this.getPageCache().put("detailAmtList", JSON.toJSONString(detailAmtList));
        this.getPageCache().put("bizBillAmtList",JSON.toJSONString(bizBillAmtList));
    }

    /** 查询已经排序的 流水信息 **/
    private DynamicObjectCollection getTransDetailColl(Boolean recFlag) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Ids come from the transDetailId custom parameter. The result is sorted by the side's
        // amount field, so repeated calls return the same order.
        List<Long> transDetailIds = ((JSONArray)customParams.get("transDetailId")).toJavaList(Long.class);
        String detailAmtField = recFlag ? "creditamount" : "debitamount";
        return QueryServiceHelper.query("bei_transdetail_cas"
                ,"id,billno,bizdate,currency,bankcheckflag,creditamount,debitamount"
                ,new QFilter[]{new QFilter("id","in",transDetailIds)},detailAmtField + " asc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The autofill item is handled in itemClick. The OK button is checked in beforeClick and
        // committed in click.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // The two amount lists are stored by afterCreateNewData. receiveAmtList exists only
            // after propertyChanged has stored it.
            List<BigDecimal> detailAmtList = getJsonToJava("detailAmtList",BigDecimal.class);
            int detailSize = detailAmtList.size();
            List<BigDecimal> bizBillAmtList = getJsonToJava("bizBillAmtList",BigDecimal.class);
            int bizBillSize = bizBillAmtList.size(), recAmtSize = detailSize * bizBillSize;
            List<BigDecimal> receiveAmtList = getJsonToJava("receiveAmtList",BigDecimal.class);
            // Every pair row must have a receive amount. For example, 2 details and 3 bills
            // require exactly 6 cached values.
            if (receiveAmtList == null || receiveAmtList.size() != recAmtSize) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写所有行的本次接收金额。", "PartAmtAllotPlugin_1", "fi-cas-formplugin"));
                evt.setCancel(true);
                return ;
            }
            // The set removes duplicate messages, so the detail total message appears once even
            // when several details fail. Messages are listed in reverse string order.
            Set<String> errorMsgSet = new TreeSet(Collections.reverseOrder());
            // 每条流水的接收金额，要等于其交易明细金额
            checkRecAmt(true,detailAmtList,bizBillAmtList,receiveAmtList,errorMsgSet);
            // 每笔业务单据的本次接收金额，要小于等于其未匹配金额
            checkRecAmt(false,detailAmtList,bizBillAmtList,receiveAmtList,errorMsgSet);
            // Cancelling here stops click from running, so nothing is sent to the matching
            // service.
            if (!errorMsgSet.isEmpty()) {
                String errorMsg = String.join("\r\n",errorMsgSet);
                this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String bizBillKey = (String)customParams.get("bizBillKey");
            // The filter and amounts are read again from the grid, not from the page cache, so the
            // values shown when OK is pressed are what gets submitted.
            Pair<QFilter, Map<String, BigDecimal>> pair = getIdToRecMatchAmtMap(bizBillKey);
            String bizEntity = bizBillKey.substring(5);
            String queryField = ManualMatchPlugin.matchFieldMap.get(bizBillKey).getRight();
            QFilter idFilter = pair.getLeft();
            DynamicObjectCollection bizBills = QueryServiceHelper.query(bizEntity, queryField, new QFilter[]{idFilter});
            String haveEntryIdStr = this.getPageCache().get("haveEntryIdKey");
            Boolean recFlag = (Boolean)customParams.get("transDetailType");
            boolean entrySelected = Boolean.parseBoolean(haveEntryIdStr);
            // Queried bills are turned into maps with billid, billentryid, billno, billtype and
            // tracetype. unequalAmtConfirmToAcct reads these keys.
            List<Map<String,Object>> dynObjList = ManualMatchPlugin.bizBillToSameDynObj(bizBills,bizBillKey,null,recFlag,entrySelected);
            DynamicObjectCollection transDetails = getTransDetailColl(recFlag);
            Map<String, BigDecimal> idToRecAmtMap = pair.getRight();
            unequalAmtConfirmToAcct(recFlag,transDetails.toArray(new DynamicObject[0]),dynObjList,idToRecAmtMap);
            // The parent form receives the bill list key when this dialog closes.
            this.getView().returnDataToParent(bizBillKey);
            this.getView().close();
        }
    }

    /** 业务单据过滤条件，及 流水ID,单据ID,分录ID -> 本次接收金额 **/
    private Pair<QFilter, Map<String, BigDecimal>> getIdToRecMatchAmtMap(String bizBillKey) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Keys have the form "detailId,billId,entryId". When a row has no entry, String.join
        // writes the text "null" as the third part, and unequalAmtConfirmToAcct builds its lookup
        // keys the same way so they still match.
        Map<String, BigDecimal> idToRecAmtMap = new HashMap<>(entryEntity.size());
        List<Long> idList = new ArrayList<>(), entryIdList = new ArrayList<>();
        for (DynamicObject entry : entryEntity) {
            Long detailId = entry.getLong("detailid");
            // The total row never gets a detail id, so its id reads 0 here and the row is skipped.
            if (detailId == 0L) {
                continue;
            }
            Long billId = entry.getLong("billid");
            idList.add(billId);
            Long entryId = entry.getLong("billentryid");
            String entryIdStr = null;
            if (entryId != 0L) {
                entryIdList.add(entryId);
                entryIdStr = entryId.toString();
            }
            String idKey = String.join(",",detailId.toString(),billId.toString(),entryIdStr);
            BigDecimal recAmt = entry.getBigDecimal("receiveamt");
            idToRecAmtMap.put(idKey,recAmt);
        }
        // The bill id list can repeat one id once per detail. Entry ids narrow the filter only for
        // agent pay, transfer up and transfer down bills, and only when some rows have an entry.
        QFilter idFilter = new QFilter("id","in",idList);
        // 委付报单据
        if ("list_cas_agentpaybill".equals(bizBillKey) && entryIdList.size() > 0) {
            idFilter.and("entry.id","in",entryIdList);
        }
        // 上划/下拨单据
        if (("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey)) && entryIdList.size() > 0) {
            idFilter.and("entrys.id","in",entryIdList);
        }
        return Pair.of(idFilter,idToRecAmtMap);
    }

    /** 不等额确认到账 **/
    private void unequalAmtConfirmToAcct(boolean recFlag,DynamicObject[] details,List<Map<String, Object>> bizBills,Map<String,BigDecimal> idToRecMatchAmt) {
        //存放每笔流水相关的业务信息
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * bizBills.size());
        // The target entity and the direction string both come from the same side flag as the
        // amount fields.
        String tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        // One generated id is shared by every match in this confirmation, so the service call and
        // the log can treat them as one operation.
        String thisOpnumber = DB.genGlobalLongId() + "";
        String direction = recFlag ? "rec" : "pay";
        for (Map<String, Object> bizBill : bizBills) {
            for (DynamicObject detail : details) {
                // Builds the same "detailId,billId,entryId" key as getIdToRecMatchAmtMap,
                // including the text "null" when there is no entry id.
                String idStr = String.join(",",detail.getString("id"),bizBill.get("billid").toString()
                        ,bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                // Pairs with a zero receive amount are left out, so a detail is matched only to
                // the bills it was given money for.
                if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType,detail.getString("billno"),detail.getLong("id")
                            ,(String)bizBill.get("billtype"),(String)bizBill.get("billno"),(Long)bizBill.get("billid"),(Long)bizBill.get("billentryid")
                            ,detail.getLong("currency"),(String)bizBill.get("tracetype"),matchAmount,detail.getString("bankcheckflag")
                            ,detail.getDate("bizdate"),thisOpnumber,direction));
                }
            }
        }
        // Calls the tmc/bei AutoMatchHelperService "excute" method with the whole list and the
        // manual match way. The match log below is saved from the same list after this call.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                new Object[]{tAutoMatchInfoList, ReceredWayEnum.HANDMATCH.getValue(), null,  Boolean.valueOf(true),null});
        CasFlowConfirmLogHelper.saveMatchLog(tAutoMatchInfoList,ReceredWayEnum.HANDMATCH.getValue());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Autofill overwrites every pair row with the proportional split from getRecMatchAmtList.
        if ("autofill".equals(itemKey)) {
            List<BigDecimal> detailAmtList = getJsonToJava("detailAmtList",BigDecimal.class);
            List<BigDecimal> bizBillAmtList = getJsonToJava("bizBillAmtList",BigDecimal.class);
            List<BigDecimal> recAmtList = getRecMatchAmtList(detailAmtList,bizBillAmtList);
            IDataModel model = this.getModel();
            // The returned list follows the grid's detail-major row order, so item i goes into row
            // i and the total row is not touched.
            for (int i = 0; i < recAmtList.size(); i++) {
                model.setValue("receiveamt",recAmtList.get(i),i);
            }
        }
    }

    private <T> List<T> getJsonToJava(String cacheKey,Class<T> clazz) {
        String listStr = this.getPageCache().get(cacheKey);
        // The elements are parsed as clazz, so whole amounts stay BigDecimal. A missing cache key
        // gives null.
        return JSON.parseArray(listStr,clazz);
    }

    /** 检查接收金额 **/
    private void checkRecAmt(boolean detailFlag,List<BigDecimal> detailAmtList,List<BigDecimal> bizBillAmtList,List<BigDecimal> receiveAmtList,Set<String> errorMsg) {
        // 遍历的位数、次数
        int len = bizBillAmtList.size(), number = detailFlag ? bizBillAmtList.size() : detailAmtList.size();
        // 遍历源集合
        List<BigDecimal> amtList = detailFlag ? detailAmtList : bizBillAmtList;
        // With detailFlag the loop runs once per detail and adds up that detail's row group.
        // Without it, the loop runs once per bill and adds up that bill's column.
        int count = amtList.size();
        DynamicObjectCollection entryEntity = detailFlag ? null : this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (int i = 0; i < count; i++) {
            List<BigDecimal> recAmtList = new ArrayList<>(number);
            for (int j = 0; j < number; j++) {
                // Example with 2 details and 3 bills: detail 1 adds rows 3, 4 and 5, while bill 1
                // adds rows 1 and 4.
                int index = detailFlag ? i * len + j : j * len + i;
                BigDecimal detailRecAmt = receiveAmtList.get(index);
                recAmtList.add(detailRecAmt);
            }
            BigDecimal amt = amtList.get(i);
            BigDecimal curRecAmt = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Each detail's receive amounts must add up to exactly its amount, compared with
            // compareTo so scale does not matter. For bills, absolute values are compared, so the
            // sum may not exceed the unmatched amount in either direction.
            if (detailFlag && amt.compareTo(curRecAmt) != 0) {
                errorMsg.add(ResManager.loadKDString("本次接收金额合计必须等于交易明细金额合计，请检查修改。", "PartAmtAllotPlugin_2", "fi-cas-formplugin"));
            } else if (!detailFlag && Math.abs(amt.doubleValue()) < Math.abs(curRecAmt.doubleValue())) {
                // Reads the bill number from grid row i. Both amounts are shown at scale 2.
                String billNo = null == entryEntity ? "" : entryEntity.get(i).getString("billno");
                String msg = String.format(ResManager.loadKDString("业务单据“%1$s”本次接收金额合计“%2$s”已经超过其未匹配金额合计“%3$s”，请检查修改。", "PartAmtAllotPlugin_3", "fi-cas-formplugin")
                        , billNo, curRecAmt.setScale(2), amt.setScale(2));
                errorMsg.add(msg);
            }
        }
    }

    /** 改变接收金额、刷新字段 **/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only receive amount edits are handled. The total row is the last row of the entry.
        if ("receiveamt".equals(key)) {
            IDataModel model = this.getModel();
            int maxRowIndex = model.getEntryRowCount("entryentity") - 1;
            ChangeData[] changeData = e.getChangeSet();
            int rowIndex = changeData[0].getRowIndex();
            // 非合计行变动时，重新计算合计行
            if (rowIndex < maxRowIndex) {
                // All pair rows are read again on each change, so the cached list always reflects
                // the whole grid and not just the edited row.
                List<BigDecimal> recAmtList = new ArrayList<>(maxRowIndex);
                for (int i = 0; i < maxRowIndex; i++) {
                    BigDecimal value = (BigDecimal)model.getValue(key,i);
                    recAmtList.add(value);
                }
                BigDecimal recAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // Setting the total row raises this event again, but the row index check above
                // skips the total row, so the update does not recurse.
                model.setValue("receiveamt",recAmtSum,maxRowIndex);
                // beforeClick validates this cached list, so the OK check sees the last pair row
                // edit.
                this.getPageCache().put("receiveAmtList", JSON.toJSONString(recAmtList));
            }
        }
    }

    /**
     * 前台单据匹配时 各个单据对应金额的详细信息
     * 按业务单据未匹配金额所占比例分配每笔流水金额，每行最后一笔单据取差额；
     * 多笔流水且单据金额合计不大于流水金额合计时，最后一笔流水按各单据剩余未分配金额分配。
     **/
    private static List<BigDecimal> getRecMatchAmtList(List<BigDecimal> detailAmtList,List<BigDecimal> bizBillAmtList) {
        // 流水金额合计
        BigDecimal detailAmtSum = detailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 单据金额合计
        BigDecimal bizBillAmtSum = bizBillAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 单据金额合计 > 流水金额合计
        boolean amtValueDiff = bizBillAmtSum.compareTo(detailAmtSum) > 0;
        // Example with details [40, 60] and bills [30, 70], so both sums are 100. For detail 0: 40
        // * 30 / 100 = 12.00, and the last bill gets 40 - 12 = 28. For the last detail: bill 0
        // gets 30 - 12 = 18, and the last bill gets 60 - 18 = 42. The bill columns then total 30
        // and 70.
        int detailAmtSize = detailAmtList.size(), bizBillAmtSize = bizBillAmtList.size();
        List<BigDecimal> recAmtList = new ArrayList<>(detailAmtSize * bizBillAmtSize);
        for (int i = 0; i < detailAmtSize; i++) {
            // 多笔流水 且 到达最后一笔流水 且 单据金额合计不大于流水金额合计
            if (detailAmtSize != 1 && i >= (detailAmtSize - 1) && !amtValueDiff) {
                // For the last detail, each bill except the last gets its unmatched amount minus
                // what the earlier details already gave it.
                List<BigDecimal> prefixAmtList = new ArrayList<>(bizBillAmtSize);
                // 按顺序 依次累计 遍历位数的前缀
                for (int j = 0; j < bizBillAmtSize; j++) {
                    // 本纵列结尾，取差额
                    if (j < bizBillAmtSize - 1) {
                        // 本位数单据的金额
                        BigDecimal bizBillUnMatchAmt = bizBillAmtList.get(j);
                        // Index n * bizBillAmtSize + j picks bill j's value from each earlier
                        // detail's row group.
                        List<BigDecimal> tmpPrefixAmtList = new ArrayList<>(bizBillAmtSize);
                        for (int n = 0; n < detailAmtSize - 1; n++) {
                            int index = n * bizBillAmtSize + j;
                            BigDecimal prefixAmt = recAmtList.get(index);
                            tmpPrefixAmtList.add(prefixAmt);
                        }
                        // 前面各流水在本单据上已分配金额合计
                        BigDecimal bizBillPrefixAmt = tmpPrefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal recAmt = bizBillUnMatchAmt.subtract(bizBillPrefixAmt);
                        prefixAmtList.add(recAmt);
                    } else {
                        //减去数组累加的数值
                        BigDecimal prefixAmtSum = prefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // The last bill takes the rest of this detail's amount, so the row always
                        // adds up to the detail amount.
                        BigDecimal endBizBillAmt = detailAmtList.get(i).subtract(prefixAmtSum);
                        prefixAmtList.add(endBizBillAmt);
                    }
                }
                recAmtList.addAll(prefixAmtList);
            } else {
                // 流水对应的单据金额集合
                List<BigDecimal> prefixAmtList = new ArrayList<>(bizBillAmtSize);
                // 按顺序 依次累计 遍历位数的前缀
                for (int j = 0; j < bizBillAmtSize; j++) {
                    // 本纵列结尾，取差额
                    if (j < (bizBillAmtSize - 1)) {
                        // 依据本位数单据比例 分配 流水金额
                        BigDecimal result = detailAmtList.get(i).multiply(bizBillAmtList.get(j)).divide(bizBillAmtSum,2,4);
                        // The share is the detail amount times the bill's fraction of the bill
                        // total, at scale 2 with rounding mode 4 (half up). A zero bill total
                        // makes divide throw ArithmeticException whenever there are at least two
                        // bills.
                        prefixAmtList.add(result);
                    } else {
                        //减去数组累加的数值
                        BigDecimal prefixAmtSum = prefixAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        // The last bill gets the detail amount minus the rounded shares, so
                        // rounding never changes the row's total.
                        BigDecimal endBizBillAmt = detailAmtList.get(i).subtract(prefixAmtSum);
                        prefixAmtList.add(endBizBillAmt);
                    }
                }
                recAmtList.addAll(prefixAmtList);
            }
        }
        return recAmtList;
    }

    /**
     * 前台单据匹配时 各个单据对应金额的详细信息
     * 流水、单据分别按金额升序排序后分配，返回 流水ID,单据ID -> 本次接收金额
     **/
    public static Map<String, BigDecimal> getRecMatchAmtMap(Map<String, BigDecimal> detailAmtMap, Map<String, BigDecimal> bizBillAmtMap) {
        // Both maps are sorted ascending by amount before the split, the same order the dialog
        // uses for its rows.
        Map<String, BigDecimal> detailMap = sortMapByValue(detailAmtMap), bizBillMap = sortMapByValue(bizBillAmtMap);
        List<BigDecimal> detailAmt = new ArrayList<>(detailMap.values()), bizBillAmt = new ArrayList<>(bizBillMap.values());
        List<BigDecimal> recMatchAmtList = getRecMatchAmtList(detailAmt,bizBillAmt);
        int index = 0;
        // id1‘,’id2 -> matchamt
        Map<String, BigDecimal> result = new HashMap<>(16);
        // The nested loops walk details and then bills in sorted order, which matches the
        // detail-major order of recMatchAmtList.
        for (Map.Entry<String,BigDecimal> detail : detailMap.entrySet()) {
            for (Map.Entry<String,BigDecimal> bizBill : bizBillMap.entrySet()) {
                String idStr = String.join(",",detail.getKey(),bizBill.getKey());
                result.put(idStr,recMatchAmtList.get(index));
                index++;
            }
        }
        return result;
    }

    /** 按BigDecimal值升序排序 **/
    private static Map<String, BigDecimal> sortMapByValue(Map<String, BigDecimal> map) {
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // List.sort is stable, so entries with equal amounts keep their order from the original
        // map. The LinkedHashMap below then keeps the sorted order.
        list.sort(Comparator.comparing(Map.Entry::getValue));
        Map<String, BigDecimal> sortedMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, BigDecimal> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }
}
