/*
 * Runs a failed-repayment conversion from one cas_agentpaybill into a new cas_agentpaybill.
 * afterGetSourceData accepts exactly one source bill, drops the source rows of entries that may
 * not be re-paid, and fails if none remain. It then checks the newest matching bank agent-pay
 * bill, where each remaining entry must be marked as a failed transaction. afterConvert runs on
 * the generated bills: it copies the payee type, decodes encrypted entry amounts into the plain
 * fields, totals them into the header and masks the second amount columns.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;

import org.apache.commons.lang.ArrayUtils;

public class AgentRepayConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * billstatus value a bei_bankagentpay bill must have to be checked in checkBankAgentBill.
	 */
	private static final String STATUS_BIT_BACK="T";
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);
		List<DynamicObject> sourceRows = e.getSourceRows();
		Set<Long> agentRepayIds = sourceRows.stream().map(agentRepayRow -> agentRepayRow.getLong("id"))
				.collect(Collectors.toSet());
		// Source rows are per entry, so several rows sharing one id still count as one bill.
		if (agentRepayIds.size() > 1) {
			throw new KDBizException(
					ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]));
		}
		DynamicObject[] agentRepayArr = BusinessDataServiceHelper.load("cas_agentpaybill",
				"id,billno,billstatus,isrepulsed,entry,entry.e_issuccess,entry.e_isrepaid,entry.e_isrefund,entry.id",
				new QFilter[] { new QFilter("id", "in", agentRepayIds) });
		DynamicObject agentRepay = agentRepayArr[0];
		String billNo = agentRepay.getString("billno");
		DynamicObjectCollection entry = agentRepay.getDynamicObjectCollection("entry");
		if (entry == null || entry.size() <= 0) {
			String errorMsg = String.format(
					ResManager.loadKDString("%s：不存在分录。", "AgentRepayConvertPlugin_0", "fi-cas-formplugin", new Object[0]),
					billNo);
			throw new KDBizException(errorMsg);
		}
		String billStatus = agentRepay.getString("billstatus");
		boolean repulsed = agentRepay.getBoolean("isrepulsed");
		// This collects the rows that may not be re-paid, keyed by entry id to
		// their zero-based position.
		Map<Long, Integer> excludedEntryIndexes = new HashMap(entry.size());
		for (int i = 0; i < entry.size(); ++i) {
			DynamicObject row = entry.get(i);
			boolean e_success = row.getBoolean("e_issuccess");
			boolean e_repaid = row.getBoolean("e_isrepaid");
			boolean e_refund = row.getBoolean("e_isrefund");
			// The bill-level conditions apply to every row: a bill not in PAY status, or not
			// repulsed, excludes all its entries and so leads to the all-rows error below.
			if (!BillStatusEnum.PAY.getValue().equals(billStatus) || !repulsed || e_success || e_repaid || e_refund) {
				excludedEntryIndexes.put(row.getLong("id"), i);
			}
		}
		List<String> errorMsgList = new ArrayList(entry.size());
		// Only when every entry is excluded, with one message per row in ascending row order;
		// since the list then holds entry.size() messages, this branch always throws.
		if (excludedEntryIndexes.size() == entry.size()) {
			List<Integer> seqList = new ArrayList(excludedEntryIndexes.values());
			Collections.sort(seqList);
			for (Integer index : seqList) {
				String errorMsg = String.format(ResManager.loadKDString("%1$s：分录第%2$s行：不存在交易失败的分录或已经进行过失败重付或者没有被打回。",
						"AgentRepayConvertPlugin_1", "fi-cas-formplugin", new Object[0]), new Object[] { billNo, index + 1 });
				errorMsgList.add(errorMsg);
			}
			if (errorMsgList.size() > 0) {
				throw new KDBizException(String.join("\r\n", errorMsgList));
			}
		}
		// Example: entries 1 and 3 succeeded and entry 2 failed on a PAY, repulsed bill, so the
		// ids of entries 1 and 3 are excluded and their source rows are removed, leaving only
		// entry 2 to convert.
		Set<Long> rowIdSet = excludedEntryIndexes.keySet();
		if (rowIdSet.size() > 0) {
			Map<String, DynamicProperty> fldProperties = e.getFldProperties();
			Iterator<DynamicObject> iterator = sourceRows.iterator();
			while (iterator.hasNext()) {
				DynamicObject sourceRow = iterator.next();
				// The entry id is read through the field property the conversion mapped to
				// "entry.id", not by a plain field name.
				Long entryId = Long.valueOf(sourceRow.getLong(fldProperties.get("entry.id")));
				if (rowIdSet.contains(entryId)) {
					iterator.remove();
				}
			}
		}
		//未成功、未重付、未退票的分录，其在最近一张银行代发单中的分录须为交易失败
		this.checkBankAgentBill(agentRepay, entry);
	}

	private void checkBankAgentBill(DynamicObject agentRepay, DynamicObjectCollection entry) {
		// Only bank agent-pay bills created from this bill and carrying STATUS_BIT_BACK are
		// considered.
		QFilter filter = new QFilter("sourcebillid", "=", agentRepay.getLong("id"))
				.and("billstatus", "=", STATUS_BIT_BACK);
		// Sorted newest first and limited to one, so only the most recent bank bill is checked;
		// with none found, the check passes.
		DynamicObject[] bankAgentBills = BusinessDataServiceHelper.load("bei_bankagentpay",
				"id,billno,billstatus,createtime,entrys.id,entrys.status,entrys.sourceentryid", filter.toArray(),
				"createtime desc", 1);
		if (ArrayUtils.isNotEmpty(bankAgentBills)) {
			DynamicObjectCollection bankAgentEntryList = bankAgentBills[0]
					.getDynamicObjectCollection("entrys");
			List<String> errMsgList = new ArrayList<>(entry.size());
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject casAgentEntry = entry.get(i);
				// Uses the same per-entry conditions as the exclusion above but not the bill-level
				// ones, so it checks exactly the entries whose source rows were kept.
				if (!casAgentEntry.getBoolean("e_issuccess")
						&& !casAgentEntry.getBoolean("e_isrepaid")
						&& !casAgentEntry.getBoolean("e_isrefund")) {

					// Bank entries are matched to this entry through sourceentryid.
					List<DynamicObject> bankEntryList = bankAgentEntryList.stream().filter(
							bankRow -> bankRow.getLong("sourceentryid") == casAgentEntry.getLong("id"))
							.collect(Collectors.toList());
					String bankBillno = bankAgentBills[0].getString("billno");
					// An eligible entry with no bank entry at all counts as not failed.
					if (bankEntryList.isEmpty()) {
						errMsgList.add(buildErrMsg(agentRepay.getString("billno"), i, bankBillno));
					} else {
						// Each matching bank entry not in TF status adds its own message, so one
						// entry can produce several.
						for (DynamicObject bankEntry : bankEntryList) {
							if (!BeBillStatusEnum.TF.getValue().equals(bankEntry.getString("status"))) {
								errMsgList.add(buildErrMsg(agentRepay.getString("billno"), i, bankBillno));
							}
						}
					}
				}
			}
			if (!errMsgList.isEmpty()) {
				throw new KDBizException(String.join("\r\n", errMsgList));
			}
		}
	}

	/**
	 * entryIdx is zero-based and is shown one-based, so index 0 reads as row 1.
	 */
	private String buildErrMsg(String casAgentBillNo, int entryIdx, String bankBillno) {
		String msg=ResManager.loadKDString("%1$s：分录第%2$s行：分录是否成功=否，且对应的银行代发单（%3$s）分录状态是交易失败，才允许发起失败重付。"
				+ "如果对应银行代发分录状态为交易成功，请通过点击“更多”->“同步银行单据状态。", "CAS-E-430031", "fi-cas-formplugin",
				new Object[0]);
		return String.format(msg, casAgentBillNo, entryIdx + 1, bankBillno);
	}
	

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntity[] targetBills = e.getTargetExtDataEntitySet().FindByEntityKey("cas_agentpaybill");
		for (ExtendedDataEntity extendedToBill : targetBills) {
			DynamicObject bill = extendedToBill.getDataEntity();
			// The payee type is restored from the payeetypelist field that was carried onto the
			// target bill.
			bill.set("payeetype", bill.getString("payeetypelist"));
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
			BigDecimal amountSum = BigDecimal.ZERO;
			BigDecimal localAmountSum = BigDecimal.ZERO;
			for (DynamicObject row : entrys) {
				// When an encrypted value exists, it is decoded, overwrites e_amount and is added
				// to the total; otherwise the stored e_amount is summed as it is. The local amount
				// below follows the same rule.
				if (row.getString("e_encryptamount") != null) {
					String encryptAmount = row.getString("e_encryptamount");
					BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
					row.set("e_amount", amount);
					amountSum = amountSum.add(amount);
				} else {
					amountSum = amountSum.add(row.getBigDecimal("e_amount"));
				}
				if (row.getString("e_encryptlocalamt") != null) {
					String encryptLocalAmount = row.getString("e_encryptlocalamt");
					BigDecimal localAmount = AgentPayBillHelper.decodeAmount(encryptLocalAmount);
					row.set("e_localamt", localAmount);
					localAmountSum = localAmountSum.add(localAmount);
				} else {
					localAmountSum = localAmountSum.add(row.getBigDecimal("e_localamt"));
				}
				// The second amount columns always receive a fixed mask, whatever the bill's
				// encryption setting.
				row.set("e_localamt2","****");
				row.set("e_amount2","****");
			}
			// Header totals are the sums of the decoded or stored entry amounts, e.g. entries of
			// 100 and 50.5 give payamount 150.5.
			bill.set("payamount", amountSum);
			bill.set("localamt", localAmountSum);
		}
	}
}
