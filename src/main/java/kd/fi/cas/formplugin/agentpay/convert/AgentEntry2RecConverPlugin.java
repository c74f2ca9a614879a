/*
 * Completes each receipt bill produced by a conversion, using data from the agent-pay entry it
 * came from. afterBuildQueryParemeter keeps the field alias map. afterConvert then uses that map
 * to find the source entry id in each conversion source row. So the query-parameter event has to
 * run before afterConvert. Each bill takes its payer from the entry payee. When the source is
 * encrypted, the decoded entry amount replaces the header and row amounts.
 */
package kd.fi.cas.formplugin.agentpay.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * 代付分录转收款转换 补充收款信息
 */
public class AgentEntry2RecConverPlugin extends AbstractConvertPlugIn{

	/**
	 * Source field key to alias map, filled by afterBuildQueryParemeter; afterConvert reads
	 * entry.id through it, so it is null if that event has not run.
	 */
	Map<String,String>srcFldAlias;
	
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		this.srcFldAlias = e.getSrcFldAlias(); // 拿到目标实体与原单据信息的字段映射表
	}

	@Override
    public void afterConvert(AfterConvertEventArgs e) {
		String targetEntityNumber = this.getTgtMainType().getName(); // 拿到目标单实体编码
        String sourceEntityNumber = this.getSrcMainType().getName(); // 拿到源单实体编码
        ExtendedDataEntity[] targetBillEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber); // 根据目标单实体编码拿到需要补充字段的数据实体
        String entryIdKey = this.srcFldAlias.get("entry.id");
        for (ExtendedDataEntity targetBillEntity : targetBillEntitys) {
        	DynamicObject targetBill = targetBillEntity.getDataEntity();
        	// Only the first conversion source row is used to find the source entry; an empty list
        	// makes get(0) throw.
        	List<DynamicObject> srcRows = (List<DynamicObject>)targetBillEntity.getValue("ConvertSource");
        	DynamicObject sourceRow = srcRows.get(0);
			Object sourceId = sourceRow.get("id");
			Object sourceEntryId = sourceRow.get(entryIdKey);
			QFilter filter = new QFilter("id", "=", sourceId)
					.and("entry.id", "=", sourceEntryId);
         	
			// The query matches both the source bill id and the entry id, so it returns that
			// single entry's payee, amounts and the bill's encryption flag.
			DynamicObject sourceEntry = QueryServiceHelper.queryOne(sourceEntityNumber, 
					"id,isencryption,entry.e_amount,entry.e_encryptamount,entry.payee", filter.toArray());
			// When no entry matches, the bill keeps whatever values the conversion mapped.
			if(sourceEntry != null) {
				targetBill.set("payer",sourceEntry.get("entry.payee"));
				// Only encrypted sources get amounts rewritten: the one decoded entry amount goes
				// to both header amounts and to e_actamt and e_receivableamt on every target row,
				// so every row receives the same value.
				if(sourceEntry.getBoolean("isencryption")) {
					BigDecimal realAmt = AgentPayBillHelper.decodeAmount(sourceEntry.getString("entry.e_encryptamount"));
					targetBill.set("inneraccountamount",realAmt);
					targetBill.set("actrecamt", realAmt);
					DynamicObjectCollection targetEntryList = targetBill.getDynamicObjectCollection("entry");
					for(DynamicObject entry :targetEntryList) {
						entry.set("e_actamt", realAmt);
						entry.set("e_receivableamt", realAmt);
					}
				}
			}
        	
        }
    }

}
