/*
 * Handles the "receipt" operation on a single receipt bill form. After the operation runs, it gets
 * the current bill's linked detail ids, receipt numbers and bank check flag from
 * HandLinkBillHelper. It then opens the cas_multitag form in a new main tab with these values as
 * custom parameters. When the operation result is present and successful, getBankReceipts may
 * first add bank-supplied receipt numbers, depending on the bill's accountbank record. If there
 * are no detail ids, an error notification is shown instead of the form.
 */
package kd.fi.cas.formplugin.rec;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/** 
* @Description: 收款单上查看当前单据对应的电子回单
*/
public class RecBillReceiptEditPlugin extends AbstractBillPlugIn {
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// Only "receipt" is handled; any other operation key passes through with no effect.
		switch(operateKey) {
		//查看电子回单
		case("receipt"):
			Set<Long> detailIds = HandLinkBillHelper.showBotpTransDetails(this.getModel().getDataEntity(),"cas_recbill");
			List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(this.getModel().getDataEntity(),"cas_recbill");
			String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(this.getModel().getDataEntity(),"cas_recbill");
			// Detail ids alone decide whether the form opens; receipt numbers or the check flag
			// without detail ids still lead to the error notification.
			if (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0) {
				FormShowParameter para = new FormShowParameter();
				//查看多tab页面
				para.setFormId("cas_multitag");
				String appId = this.getView().getFormShowParameter().getAppId();
				// The permission-check app id given to the opened form is "cbei" when this view
				// was opened under the cas app, and "bei" for any other app id or a null one.
				if (appId != null && "cas".equals(appId)) {
					appId = "cbei";
				}else {
					appId = "bei";
				}
				para.getCustomParams().put("checkRightAppId", appId);
				// 若有查看回单业务数据包，则设置参数，打开台账对应数据
				if (!EmptyUtil.isEmpty(operationResult)) {
					// Receipt numbers and the check flag are passed only when the operation result
					// exists and succeeded, while detailIds are passed either way.
					if (operationResult.isSuccess()) {
						// 补充银行电子回单号
						receiptNos = getBankReceipts(receiptNos);
						operationResult.getMessage();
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
	
	/** 
	* @Description: 主体账户满足条件时，将银行返回的电子回单号追加到回单号列表
	* @Param: receiptNos：已有的回单号
	* @return: 回单号列表
	*/
	private List<String> getBankReceipts(List<String> receiptNos) {
		// 获取单据条件中的主体账户
		DynamicObject accountBankDy = (DynamicObject) this.getModel().getValue("accountbank");
		// The incoming list is returned untouched when the bill has no accountbank value or its
		// am_accountbank record is not found.
		if (accountBankDy != null) {
			//查询主体账户的机构类型和交易信息授权
			accountBankDy = QueryServiceHelper.queryOne("am_accountbank", "id, finorgtype, authquerpt", 
					new QFilter[] { new QFilter("id", "=", accountBankDy.getPkValue()) });
			if (accountBankDy != null) {
                // Bank numbers are fetched only when finorgtype equals "1", ignoring case, and
                // authquerpt is true.
                String finorgType = accountBankDy.getString("finorgtype");
                Boolean authQuerpt = accountBankDy.getBoolean("authquerpt");
				// 过滤机构类型为1且交易信息权限已授权的
                if ("1".equalsIgnoreCase(finorgType) && authQuerpt) {
					//获取收款单的id
					Set<Long> ids = new HashSet<>();
					// The service is called with a one-element set holding this bill's id and
					// false as its second argument.
					long id = (long) this.getModel().getValue("id");
					ids.add(id);
					//调用服务获取电子回单号
					Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm", "queryBankReceiptService",
							"getBankReceipts", new Object[] { ids, false });
					if (result != null) {
						// The bank numbers are appended in place to the list the caller passed, so
						// the same list object is returned and entries already in it are kept; a
						// null result leaves it unchanged.
						Set<String> bankReceipts = (Set<String>) result;
						receiptNos.addAll(bankReceipts);
					} 
				} 
			}
		} 
		
		return receiptNos;
	}

}
