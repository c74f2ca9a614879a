/*
 * Builds a target bill whose "entrys" rows list receivable drafts from a payment bill
 * (cas_paybill), as a BOTP conversion plugin. afterFieldMapping reloads the source payment bill
 * and collects per-draft amounts, sub-ranges and log ids from its cas_draftinfo entries or, when
 * those are empty, from its draftbill multi-select rows. It writes a first set of target rows,
 * then looks up receivable bills: by query for electronic drafts, otherwise by following the
 * cdm_draftbillf7 sourcedraft chain. It throws when drafts held by other companies lack matching
 * receivable amounts, swaps those drafts' rows for the found bills, and recomputes totals and
 * split flags. All working state lives in local maps built per target bill; the only field is the
 * logger.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillEndorseConvertPlugin extends AbstractConvertPlugIn {
 private static final Log logger = LogFactory.getLog(PaymentBillEndorseConvertPlugin.class);
  /**
   * Names the source payment bill collection read by afterBuildQueryParemeter and
   * afterFieldMapping. Several later steps use the literal "draftbill" directly, so an override
   * reaches only the calls made through this method.
   */
  protected String getSourceKey() {
        return "draftbill";
    }

    /**
     * Names the target entry field each first-pass row's draft is written to; later steps also
     * write and read "draftbill" literally.
     */
    protected String getTargetKey() {
        return "draftbill";
    }

  @Override
  public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    super.afterBuildQueryParemeter(e);
    // Adds the draftbill collection to the source query so its rows reach the conversion context,
    // though afterFieldMapping still reloads the whole payment bill by id.
    e.addSrcField(getSourceKey());
  }

  @Override
  public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    super.afterFieldMapping(e);
    String targetEntityNumber = getTgtMainType().getName();
    // One ExtendedDataEntity per target bill of the main entity type; each is filled independently
    // in the loop below.
    ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
    Map<String, String> variables = getOption().getVariables();
    // Compared with the literal "true" further down, where it lets a differing sub-range pass and
    // triggers a log line when the creator is empty.
    String autoallocation = variables.get("autoallocation");
    for (ExtendedDataEntity billDataEntity : billDataEntitys) {
      DynamicObject targetBill = billDataEntity.getDataEntity();
      List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
      // Only the first ConvertSource row's id is read, so each target bill is treated as coming
      // from a single payment bill, which is then loaded in full.
      Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
      DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, MetadataServiceHelper.getDataEntityType("cas_paybill"));
      logger.info("PaymentBillEndorseConvertPlugin is start" + sourceBill.getString("billno"));
      // Draft number to one amount per paid row of a draft whose company differs from the paying
      // org; a number seen in two rows gathers both, e.g. X -> [100, 100].
      Map<String, List<BigDecimal>> draftBillnoAndAmountMap = new HashMap<>(8);
      DynamicObjectCollection sourceFieldRows = sourceBill.getDynamicObjectCollection(getSourceKey());
      // transAmoutMap and logIdMap are keyed by draft id, so a draft id listed twice keeps its
      // last values; draftNoAndSubRangeMap likewise keeps the last sub-range per draft number.
      Map<Long, BigDecimal> transAmoutMap = new HashMap<>();
      Map<String, String> draftNoAndSubRangeMap = new HashMap<>();
      Map<Long, Long> logIdMap = new HashMap<>();
      long payOrgId = sourceBill.getDynamicObject("org").getLong("id");
      int crossOrgDraftCount = 0;
      DynamicObjectCollection entryEntitys = sourceBill.getDynamicObjectCollection("cas_draftinfo");
      // cas_draftinfo entries, when present, supply the transferred amount and the draft log id;
      // otherwise the multi-select rows are used with no log id. Either way only drafts whose
      // rptype passes DraftBillUtils.isReceiveBill are collected.
      if (EmptyUtil.isNoEmpty(entryEntitys) && entryEntitys.size() > 0){
        // Counts receive drafts held by another company once per row, so a draft number in two
        // rows counts twice, matching the total length of the lists in draftBillnoAndAmountMap.
        crossOrgDraftCount = (int) entryEntitys.stream().filter(draft -> DraftBillUtils.isReceiveBill(draft.getDynamicObject("draftbillinfo").getString("rptype")))
            .filter(x -> payOrgId != x.getDynamicObject("draftbillinfo").getDynamicObject("company").getLong("id")).count();
        for (DynamicObject entryEntity : entryEntitys){
          DynamicObject draftbillinfo = entryEntity.getDynamicObject("draftbillinfo");
          if (EmptyUtil.isNoEmpty(draftbillinfo) && DraftBillUtils.isReceiveBill(draftbillinfo.getString("rptype"))){
            BigDecimal transamount = entryEntity.getBigDecimal("transamount");
            String draftBillno = draftbillinfo.getString("draftbillno");
            transAmoutMap.put(draftbillinfo.getLong("id"), transamount);
            draftNoAndSubRangeMap.put(draftBillno, draftbillinfo.getString("subbillrange"));
            logIdMap.put(draftbillinfo.getLong("id"), entryEntity.getLong("draftbilllogid"));
            long draftbillOrgId = draftbillinfo.getDynamicObject("company").getLong("id");
            if (payOrgId != draftbillOrgId){
              if (!draftBillnoAndAmountMap.containsKey(draftBillno)) {
                List<BigDecimal> list = new ArrayList<>();
                list.add(transamount);
                draftBillnoAndAmountMap.put(draftBillno, list);
              } else {
                draftBillnoAndAmountMap.get(draftBillno).add(transamount);
              }
            }
          }
        }
      } else {
        crossOrgDraftCount = (int) sourceFieldRows.stream().filter(draft -> DraftBillUtils.isReceiveBill(draft.getDynamicObject("fbasedataid").getString("rptype")))
                .filter(x -> payOrgId != x.getDynamicObject("fbasedataid").getDynamicObject("company").getLong("id")).count();
        for (DynamicObject srcFieldRow : sourceFieldRows) {
          long id = srcFieldRow.getDynamicObject("fbasedataid").getLong("id");
          DynamicObject fbasedataid = srcFieldRow.getDynamicObject("fbasedataid");
          if (!DraftBillUtils.isReceiveBill(fbasedataid.getString("rptype"))){
            continue;
          }
          // The multi-select row holds no transferred amount, so the draft's face amount is
          // recorded.
          BigDecimal transamount = fbasedataid.getBigDecimal("amount");
          String billno = fbasedataid.getString("draftbillno");
          transAmoutMap.put(id, transamount);
          draftNoAndSubRangeMap.put(billno, fbasedataid.getString("subbillrange"));
          long draftbillOrgId = fbasedataid.getDynamicObject("company").getLong("id");
          if (payOrgId != draftbillOrgId){
            if (!draftBillnoAndAmountMap.containsKey(billno)) {
              List<BigDecimal> list = new ArrayList<>();
              list.add(transamount);
              draftBillnoAndAmountMap.put(billno, list);
            } else {
              draftBillnoAndAmountMap.get(billno).add(transamount);
            }
          }
        }
      }
      BigDecimal draftAmt = Constants.ZERO;
      int draftcount = 0;
      // First pass of the target rows, one per draftbill row not typed "paybill", with billamt
      // taken from transAmoutMap. Rows for other-company drafts are created here and removed again
      // further down.
      for (DynamicObject srcFieldRow : sourceFieldRows) {
        if ("paybill".equals(((DynamicObject) srcFieldRow.get("fbasedataid")).getString("rptype"))){
          continue;
        }
        DynamicObject entry = targetBill.getDynamicObjectCollection("entrys").addNew();
        BigDecimal amount = transAmoutMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id"));
        entry.set(this.getTargetKey(), ((DynamicObject) srcFieldRow.get("fbasedataid")));
        entry.set("billamt", transAmoutMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id")));
        entry.set("oldstatus", ((DynamicObject) srcFieldRow.get("fbasedataid")).get("draftbillstatus"));
        entry.set("billlogid", logIdMap.get(((DynamicObject) srcFieldRow.get("fbasedataid")).getLong("id")));
        draftAmt = draftAmt.add(amount);
        draftcount++;
      }
      // The bill type id is fixed here; amount and draftcount are provisional and are recomputed
      // from the final rows at the end.
      targetBill.set("billtype", "747565928803545088");
      targetBill.set("amount", draftAmt);
      targetBill.set("draftcount", draftcount);
      try {
        if (EmptyUtil.isNoEmpty(autoallocation) && "true".equals(autoallocation)){
          DynamicObject creator = targetBill.getDynamicObject("creator");
          if (EmptyUtil.isEmpty(creator)) {
            logger.info("creator is null");
          }
        }
        // The source bill's modifier becomes both creator and modifier of the target; an exception
        // in this block is only logged and conversion goes on.
        DynamicObject modifier = sourceBill.getDynamicObject("modifier");
          if (EmptyUtil.isNoEmpty(modifier)) {
            logger.info("userId is that:" + modifier.getLong("id"));
            targetBill.set("creator", modifier);
            targetBill.set("modifier", modifier);
          }
      } catch (Exception e1) {
        logger.error("has error get userId", e1);
      }
      targetBill.set("bizfinishdate", sourceBill.getDate("bizdate"));
      // Receive-type drafts of the source in row order; the first one decides which lookup is used
      // for all of them.
      DynamicObject[] draftBills = sourceBill.getDynamicObjectCollection("draftbill").stream().filter(draft -> DraftBillUtils.isReceiveBill(draft.getDynamicObject("fbasedataid").getString("rptype")))
          .map(d -> d.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
      DynamicObject[] receivableBills = null;
      DynamicObject draftBill = draftBills[0];
      // Electronic case (billmedium "2" and the company's iselectronicbill parameter on):
      // receivable bills are queried by the same draft numbers, registered, receivebill, owned by
      // the paying org and billstatus C. When amounts were collected, their available amount must
      // also equal one of the paid amounts.
      if (isSubmitEle(draftBill)) {
        List<String> draftBillIdList = Arrays.stream(draftBills).map(d -> d.getString("id")).collect(Collectors.toList());
        logger.info("draftBillIdList is:" + SerializationUtils.toJsonString(draftBillIdList));
        List<String> draftBillNos = Arrays.stream(draftBills).map(d -> d.getString("draftbillno")).collect(Collectors.toList());
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftBillNos);
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
        QFilter rptypeFilter = new QFilter("rptype","=", "receivebill");
        QFilter companyFilter = new QFilter("company","=", sourceBill.getDynamicObject("org").getPkValue());
        QFilter draftStatusFilter = new QFilter("billstatus","=", "C");
        if (null != transAmoutMap && transAmoutMap.size() > 0){
          Set<BigDecimal> draftBillAmounts = new HashSet<>(transAmoutMap.values());
          QFilter lockAmountFilter = new QFilter("availableamount","in", draftBillAmounts);
          receivableBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billpool,amount,rptype,issplit,subbillrange,billidentitycode,draftbillno,availableamount", draftBillNoFilter.and(draftBillStatusFilter).and(companyFilter).and(rptypeFilter).and(draftStatusFilter).and(lockAmountFilter).toArray());
        } else {
          receivableBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,billpool,amount,rptype,issplit,subbillrange,billidentitycode,draftbillno,availableamount", draftBillNoFilter.and(draftBillStatusFilter).and(companyFilter).and(rptypeFilter).and(draftStatusFilter).toArray());
        }
      } else {
        logger.info("draftBillIdList is by getGenerateReceivableBills");
        // Otherwise the last generation of bills derived through sourcedraft links is used, or the
        // drafts themselves when nothing was derived.
        receivableBills = getGenerateReceivableBills(draftBills);
      }

      if (null != receivableBills && receivableBills.length > 0){
        logger.info("receivableBills size:" + receivableBills.length);
        logger.info("receivableBills is:" + SerializationUtils.toJsonString(receivableBills));
        // Keeps only receivebill records unless none qualify, in which case the full set stays.
        List<DynamicObject> recBillList = Arrays.stream(receivableBills).filter(x -> "receivebill".equals(x.getString("rptype"))).collect(Collectors.toList());
        if (null != recBillList && recBillList.size() > 0){
          receivableBills = recBillList.toArray(new DynamicObject[0]);
        }
        logger.info("after receivableBills size:" + receivableBills.length);
        logger.info("after receivableBills is:" + SerializationUtils.toJsonString(receivableBills));
        // Groups the found bills' available amounts by draft number, mirroring
        // draftBillnoAndAmountMap so the two can be compared per number.
        Map<String, List<BigDecimal>> billnoAndAmountDbMap = new HashMap<>(8);
        for (DynamicObject receivableBill : receivableBills) {
          BigDecimal amount = receivableBill.getBigDecimal("availableamount");
          String draftbillnoStr = receivableBill.getString("draftbillno");
          if (!billnoAndAmountDbMap.containsKey(draftbillnoStr)) {
            List<BigDecimal> list = new ArrayList<>();
            list.add(amount);
            billnoAndAmountDbMap.put(draftbillnoStr, list);
          } else {
            billnoAndAmountDbMap.get(draftbillnoStr).add(amount);
          }
        }
        if (EmptyUtil.isNoEmpty(crossOrgDraftCount)){
          Set<String> draftbillnoSet = billnoAndAmountDbMap.keySet();
          Set<String> billNosSet = draftBillnoAndAmountMap.keySet();
          List<BigDecimal> bigDecimalList = new ArrayList<>(8);
          for (Map.Entry<String, List<BigDecimal>> entry : billnoAndAmountDbMap.entrySet()){
            List<BigDecimal> value = entry.getValue();
            bigDecimalList.addAll(value);
          }
          // When the loaded bills cover at least as many bill numbers and amounts as the cross-org
          // drafts need, each draft number is checked; with fewer, they are short at once.
          if (draftbillnoSet.size() >= billNosSet.size() && bigDecimalList.size() >= crossOrgDraftCount){
            for(Map.Entry<String, List<BigDecimal>> entry : draftBillnoAndAmountMap.entrySet()){
              String payKey = entry.getKey();
              List<BigDecimal> payValue = entry.getValue();
              List<BigDecimal> amountValueDb = billnoAndAmountDbMap.get(payKey);
              logger.info("recIds payKey is:" + payKey + ",payValue is:" + SerializationUtils.toJsonString(payValue) + ",amountValueDb is:" + SerializationUtils.toJsonString(amountValueDb));
              // Each paid amount must appear among the found amounts, and as many found amounts
              // must match as there are paid ones. Example: paid [100, 100] against found [100,
              // 50] passes containsAll, but only one found value matches and 1 < 2 throws; found
              // [100, 100] passes. List.contains uses BigDecimal.equals, so 100 and 100.00 differ
              // here.
              if (EmptyUtil.isEmpty(amountValueDb) || !amountValueDb.containsAll(payValue)
                  || amountValueDb.stream().filter(payValue::contains).count() < payValue.size()){
                throw new KDBizException(ResManager.loadKDString("调度背书生成的应收票据不足。", "PaymentBillEndorseConvertPlugin_1", "fi-cas-formplugin", new Object[0]));
              }
            }
          } else {
            throw new KDBizException(ResManager.loadKDString("调度背书生成的应收票据不足。", "PaymentBillEndorseConvertPlugin_1", "fi-cas-formplugin", new Object[0]));
          }
        }
      } else {
        logger.info("receivableBills is null");
        // Cross-org drafts were paid, yet no receivable bill stands for them.
        if (EmptyUtil.isNoEmpty(crossOrgDraftCount)) {
          throw new KDBizException(ResManager.loadKDString("调度背书生成的应收票据不足。", "PaymentBillEndorseConvertPlugin_1", "fi-cas-formplugin", new Object[0]));
        }
      }

      DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entrys");
      if (EmptyUtil.isEmpty(entries) || entries.size() == 0){
        logger.info("after entry is null");
      } else {
        logger.info("after entry size:" + entries.size());
      }
      // Drops rows whose draft belongs to a company other than the payment bill's org; the
      // receivable bills found above take their place. Example: org 1 paying drafts of companies 1
      // and 2 keeps only the company-1 row.
      entries.removeIf(row -> ((Long) sourceBill.getDynamicObject("org").getPkValue()).compareTo((Long) row.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()) != 0);
      if (EmptyUtil.isEmpty(entries) || entries.size() == 0){
        logger.info("after remove entry is null");
      } else {
        logger.info("after remove entry size:" + entries.size());
      }
      // Ids of the kept rows, so a found bill that already is a row is not added twice.
      Set<Long> draftBillIdList = entries.stream().map(
          row -> (Long) row.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toSet());
      if (null != receivableBills) {
        logger.info("after draftBillIdList is:" + SerializationUtils.toJsonString(draftBillIdList));
        for (DynamicObject receivableBill : receivableBills) {
          long draftId = receivableBill.getLong("id");
          logger.info("after draftId is:" + draftId);
          // Loaded receivable bills not already present as rows are added next. Their sub-range
          // must agree with the paid draft's sub-range, where null, empty and "0" all count as no
          // range. A sub-range mismatch is accepted only when autoallocation is "true".
          if (!draftBillIdList.contains(draftId)) {
            String draftbillno = receivableBill.getString("draftbillno");
            String paySubbillrange = draftNoAndSubRangeMap.get(draftbillno);
            String queryBillSubBillRange = receivableBill.getString("subbillrange");
            boolean issplit = receivableBill.getBoolean("issplit");
            // With no range on either side, a bill marked issplit is skipped and an unsplit one is
            // added.
            if (isEmptySubRange(paySubbillrange) && isEmptySubRange(queryBillSubBillRange)) {
              if (issplit){
                logger.info("isEmptySubRange and issplit");
                continue;
              }
            } else if (!isEmptySubRange(paySubbillrange) && isEmptySubRange(queryBillSubBillRange)) {
              logger.info("pay isEmptySubRange and query not isEmptySubRange");
              continue;
            } else if (isEmptySubRange(paySubbillrange) && !isEmptySubRange(queryBillSubBillRange)) {
              logger.info("pay not isEmptySubRange and query isEmptySubRange");
              continue;
            } else if (!isEmptySubRange(paySubbillrange) && !isEmptySubRange(queryBillSubBillRange)) {
              if (paySubbillrange.equals(queryBillSubBillRange)){
              } else if (EmptyUtil.isNoEmpty(autoallocation) && "true".equals(autoallocation)) {
                logger.info("pay not isEmptySubRange and query not isEmptySubRange and not equals but is autoallocation");
              } else {
                logger.info("pay not isEmptySubRange and query not isEmptySubRange but not equals");
                continue;
              }
            }
            // Rows added here carry only the bill and its available amount; oldstatus and
            // billlogid stay unset.
            DynamicObject row = entries.addNew();
            row.set("draftbill", receivableBill);
            row.set("billamt", receivableBill.getBigDecimal("availableamount"));
          }
        }
      }

      // Final totals come from all rows, e.g. billamt 100 and 250 give amount 350 and draftcount
      // 2, replacing the provisional values.
      BigDecimal amount = targetBill.getDynamicObjectCollection("entrys").stream().map(row -> row.getBigDecimal("billamt"))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
      targetBill.set("amount", amount);
      targetBill.set("draftcount", targetBill.getDynamicObjectCollection("entrys").size());
      // drafttype is set only when every receive draft shares one draft bill type; otherwise the
      // target keeps whatever field mapping gave it.
      Set<Long> draftBillTypeSet = Arrays.stream(draftBills).map(x -> x.getDynamicObject("draftbilltype").getLong("id")).collect(Collectors.toSet());
      if (EmptyUtil.isNoEmpty(draftBillTypeSet) && draftBillTypeSet.size() == 1){
        DynamicObject draftbilltypeDy = draftBills[0].getDynamicObject("draftbilltype");
        targetBill.set("drafttype", draftbilltypeDy);
      }

      DynamicObjectCollection tradentrys = targetBill.getDynamicObjectCollection("entrys");
      DynamicObject drafttype = targetBill.getDynamicObject("drafttype");
      DynamicObject drafttypedata = drafttype == null ? null
          : BusinessDataServiceHelper.loadSingle(Long.valueOf(drafttype.getLong("id")), "cdm_billtype");
      if (EmptyUtil.isNoEmpty(tradentrys) && tradentrys.size() > 0) {
        for (DynamicObject tradentry : tradentrys) {
          BigDecimal billamt = tradentry.getBigDecimal("billamt");
          BigDecimal draftFaceAmount = tradentry.getDynamicObject("draftbill").getBigDecimal("amount");
          // For billmedium "2", a row whose amount differs from its draft's face amount is flagged
          // isneedsplit, e.g. face 1000 and billamt 400. compareTo ignores scale, so 100 and
          // 100.00 count as equal here.
          if (drafttype != null && "2".equals(drafttypedata.getString("billmedium")) && billamt != null && draftFaceAmount != null && billamt.compareTo(draftFaceAmount) != 0) {
            tradentry.set("isneedsplit", true);
          }
        }
      }
    }
  }

  private boolean isEmptySubRange(String subRange){
    return EmptyUtil.isEmpty(subRange) || "0".equals(subRange);
  }

  // Follows the sourcedraft chain until no further generated bills exist
  private DynamicObject[] getGenerateReceivableBills(DynamicObject[] draftBills) {
    // Each pass loads cdm_draftbillf7 records whose sourcedraft is among the current ids and
    // recurses on them, so only the last generation is returned. Example: A derives B and C, which
    // derive nothing, giving [B, C]; if A derives nothing, the input array comes back as is.
    Object[] receivableBillIds = Arrays.stream(draftBills).map(DataEntityBase::getPkValue).toArray();
    DynamicObject[] loadFromDB = BusinessDataServiceHelper.load("cdm_draftbillf7",
        "id,availableamount,amount",
        new QFilter("sourcedraft", "in", receivableBillIds).toArray());
    if (loadFromDB.length == 0) {
      return draftBills;
    }
    receivableBillIds = Arrays.stream(loadFromDB).map(DataEntityBase::getPkValue).toArray();
    draftBills = BusinessDataServiceHelper.load(receivableBillIds, MetadataServiceHelper.getDataEntityType("cdm_draftbillf7"));
    return getGenerateReceivableBills(draftBills);

  }

  /**
   * Protected so a subclass can change the rule. It loads the full bill type to read billmedium
   * and needs both medium "2" and the company's electronic-bill parameter.
   */
  protected boolean isSubmitEle(DynamicObject draftBill) {
    DynamicObject draftBillType = draftBill.getDynamicObject("draftbilltype");
    draftBillType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
    String billMedium = draftBillType.getString("billmedium");
    DynamicObject company = draftBill.getDynamicObject("company");
    AppMetadataCache.getAppInfo("cdm").getId();
    boolean isElectronicBill = this.isElectronicbill(company.getLong("id"));
    return isElectronicBill && Objects.equals(billMedium, "2");
  }

  /**
   * Reads the cdm app parameter iselectronicbill for the company with view type "08" from the
   * parameter cache. A missing value gives false, as does any text other than "true" in any letter
   * case.
   */
  private boolean isElectronicbill(Long companyId) {
    AppParam param = new AppParam();
    param.setAppId(AppMetadataCache.getAppInfo("cdm").getId());
    param.setOrgId(companyId);
    param.setViewType("08");
    Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, "iselectronicbill");
    return value != null && Boolean.parseBoolean(value.toString());
  }
}
