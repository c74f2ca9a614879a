/*
 * Builds the draft-information entries of payment bills converted from payment applications, in
 * the afterFieldMapping event. For each target bill it loads the full source application and reads
 * the set of drafts selected in the target's "draftbill" field. Each application "cas_draftinfo"
 * row whose draft is in that set is copied into a new target "cas_draftinfo" row. Rows for drafts
 * that are not selected are left out.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 付款申请单转付款单的时候，将生成好的付款申请单行的票据信息，分解成付款单的票据信息分录
 */
public class PaymentBillDraftInfoEntryConverter extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PaymentBillDraftInfoEntryConverter.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单
            DynamicObject targetBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first ConvertSource row is read, so each target is paired with one
            // application.
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            // The application is loaded with its whole entity type so that its draft info entries
            // are available.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
            logger.info("PaymentBillDraftInfoEntryConverter is start" + sourceBill.getString("billno"));
            DynamicObjectCollection sourceFieldRows = sourceBill.getDynamicObjectCollection("cas_draftinfo");
            DynamicObjectCollection draftbills = targetBill.getDynamicObjectCollection("draftbill");
            // A bill with no draftbill values gets no draft rows; the next bill is still processed.
            if (EmptyUtil.isEmpty(draftbills) || (draftbills!=null && draftbills.size()==0)){
                continue;
            }
            // draftbill values with no fbasedataid are ignored, and duplicate draft ids collapse
            // into one set entry.
            Set<Long> draftBillIds = draftbills.stream().filter(v->v.getDynamicObject("fbasedataid") != null).map(v->v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(sourceFieldRows) && sourceFieldRows.size() > 0) {
                for (DynamicObject sourceFieldRow : sourceFieldRows) {
                    // The id of each source row's draftbillinfo decides whether the row is copied.
                    // Example: with drafts {11, 12} selected, source rows for 11, 12 and 13 yield
                    // two new entries.
                    long id = sourceFieldRow.getDynamicObject("draftbillinfo").getLong("id");
                    if (!draftBillIds.contains(id)){
                        continue;
                    }
                    // Copied rows are appended, so existing target rows are kept, and two source
                    // rows for the same draft both produce entries.
                    DynamicObject entry = targetBill.getDynamicObjectCollection("cas_draftinfo").addNew();
                    DynamicObject draftinfo = sourceFieldRow.getDynamicObject("draftbillinfo");
                    BigDecimal transamount = sourceFieldRow.getBigDecimal("transamount");
                    Long draftBillLogId = sourceFieldRow.getLong("draftbilllogid");
                    DynamicObject paybillcurrency = sourceFieldRow.getDynamicObject("paybillcurrency");
                    entry.set("draftbillinfo", draftinfo);
                    entry.set("transamount", transamount);
                    entry.set("draftbilllogid", draftBillLogId);
                    entry.set("paybillcurrency", paybillcurrency);
                    // Each new row records "cas_paybill" as its source bill type and "1" as its
                    // source index, whatever the application row held.
                    entry.set("srcbilltype", "cas_paybill");
                    entry.set("srcbillindex", "1");
                }
            }
            // The count in the log is the size of the application's draft info collection, not the
            // number of rows added.
            logger.info("PaymentBillDraftInfoEntryConverter is end" + sourceBill.getString("billno")+":生成票面信息分录"+sourceFieldRows.size()+"条");
        }
    }
}
