/*
 * Handles the "receipt" operation on the pay bill list. After a successful operation it reads the
 * selected rows and gets their linked detail ids, receipt numbers and check flag through
 * HandLinkBillHelper. It then opens cas_multitag in a new main tab with these as custom
 * parameters. A tip is shown only when there are neither detail ids nor a check flag.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.util.EmptyUtil;

public class PayBillReceiptListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(PayBillReceiptListPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		OperationResult operationResult = args.getOperationResult();


		// A failed or missing operation result ends here without any tip.
		if (operationResult != null && operationResult.isSuccess()) {
			if ("receipt".equals(operateKey)) {
				logger.info("-- 付款单联查电子回单开始 --");
				Set<Long> detailIds;
				List<String> receiptNos;
				String bankcheckflag;
				BillList billList = getControl("billlistap");
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				// The selected ids are only logged. The helper calls below take the whole
				// selection, even when it is empty.
				if(!selectedRows.isEmpty()){
					List<Object> payBillIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());
					logger.info("选中付款单ID:"+payBillIdList);
				}
				detailIds = HandLinkBillHelper.showBotpTransDetails(selectedRows, "cas_paybill");
				receiptNos = HandLinkBillHelper.getReceiptNoByDetails(selectedRows, "cas_paybill");
				bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(selectedRows, "cas_paybill");
				logger.info("交易明细ID:"+detailIds+" 对账标识码:"+bankcheckflag);
				// Unlike the edit form, the viewer still opens with only a check flag. For
				// example, empty detailIds with a non-empty flag skips the tip.
				if (detailIds.isEmpty() && !EmptyUtil.isNoEmpty(bankcheckflag)) {
					getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0",
							"fi-cas-opplugin", new Object[0]));
				} else {
					FormShowParameter para = new FormShowParameter();
					para.setFormId("cas_multitag");
					String appId = this.getView().getFormShowParameter().getAppId();
					if ("cas".equals(appId)) {
						appId = "cbei";
					} else {
						appId = "bei";
					}
					Map<String, Object> customParams = para.getCustomParams();
					customParams.put("checkRightAppId", appId);
					// Always true here, since a null result stopped earlier. Receipt numbers are
					// passed without any remote lookup.
					if (!EmptyUtil.isEmpty(operationResult)) {
						logger.info("对账标识码:"+bankcheckflag);
						logger.info("电子回单号:"+receiptNos);
						para.setCustomParam("receiptID", bankcheckflag);
						para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
					}
					if (!detailIds.isEmpty()) {
						para.setCustomParam("detailIds", JSON.toJSONString(detailIds));
					}
					para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					getView().showForm(para);
				}
			}
		}
	}
}
