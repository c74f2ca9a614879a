/*
 * Handles the "receipt" operation from the receipt bill list. It reads the rows selected in the
 * billlistap list control and asks HandLinkBillHelper for their linked detail ids, receipt numbers
 * and bank check flag. It then opens cas_multitag in a new main tab with those values, or shows an
 * error notification when no detail ids are found. Unlike the single-bill form handler, it does
 * not add bank-supplied receipt numbers.
 */
package kd.fi.cas.formplugin.rec;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/** 
* @Description: 收款单列表查看电子回单，无关联数据时给出提示
*/
public class RecBillReceiptListPlugin extends AbstractListPlugin {
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		switch(operateKey) {
		//查看电子回单
		case("receipt"):
			BillList billList= this.getControl("billlistap");
			//选择的行列表
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			Set<Long> detailIds = HandLinkBillHelper.showBotpTransDetails(selectedRows,"cas_recbill");
			List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(selectedRows,"cas_recbill");
			String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(selectedRows,"cas_recbill");
			if (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0) {
				FormShowParameter para = new FormShowParameter();
				//查看多tab页面
				para.setFormId("cas_multitag");
				String appId = this.getView().getFormShowParameter().getAppId();
				// The permission-check app id is "cbei" under the cas app and "bei" for any other
				// or null app id.
				if (appId != null && "cas".equals(appId)) {
					appId = "cbei";
				}else {
					appId = "bei";
				}
				para.getCustomParams().put("checkRightAppId", appId);
				// 若有查看回单业务数据包，则设置参数，打开台账对应数据
				if (!EmptyUtil.isEmpty(operationResult)) {
					// Receipt numbers and the check flag are passed only for a present, successful
					// result; detailIds are passed whenever the form opens.
					if (operationResult.isSuccess()) {
						para.setCustomParam("receiptID", bankcheckflag);
						para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
					}
				}
				if (detailIds.size() > 0) {
					para.setCustomParam("detailIds", JSON.toJSONString(detailIds));
				}
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("暂无关联的电子回单。",
						"PayBillViewReceiptOp_0", "fi-cas-opplugin", new Object[0]));
			}
		}
		
	}

}
