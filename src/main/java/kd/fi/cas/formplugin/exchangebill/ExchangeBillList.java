/*
 * Drives the exchange-bill list (entity cas_exchangebill) through the platform's list events. When
 * the view is opened with the isTrack custom parameter, three common filters lose their defaults.
 * The matchdetail operation is checked for a shared org before it runs, and afterwards starts
 * manual matching. Other operations either refresh the list or open a receipt tab. The
 * cancel-exchange toolbar item first checks whether any selected bills already have vouchers and
 * asks for confirmation, and confirmCallBack then invokes cancelexchange under the same callback
 * id, so those two methods must keep that id in step.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * @description  现金管理-汇兑处理（列表）
 * 
 */
public class ExchangeBillList extends AbstractCasBillListPlugin{
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//跟踪入口默认不过滤，组织、单据状态、业务日期过滤条件置空
		if(isTrack()) {
			// Only the common filter columns are scanned, matched by field name; every other
			// column keeps its default even on the tracking entry.
			for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
				if("org.number".equals(filterColumn.getFieldName())
						||"billstatus".equals(filterColumn.getFieldName())
						||"bizdate".equals(filterColumn.getFieldName())) {
					filterColumn.setDefaultValue("");
				}

			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The event source is cast directly, so this handler expects every operation on this list
		// to come from an AbstractOperate.
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		BillList list = this.getView().getControl("billlistap");
		if("matchdetail".equals(key)){
			// Only matchdetail is checked here; the current selection, the entity number and the
			// event args are handed to the helper before the operation executes.
			ManualMatchHelper.verifySameOrg(list.getSelectedRows(),"cas_exchangebill", this.getView(), args);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
	    OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
	    
		String key = op.getOperateKey();
		// Each of these five operations only reloads the list, so rows show their new state after
		// the operation.
		if (Arrays.asList("exchange",
				"cancelexchange",
				"marknoneedmatch",
				"cancelmark",
				"cancelmatch").contains(key)) {
			this.getView().invokeOperation("refresh");
		} else if ("receipt".equals(key)) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Detail ids, receipt numbers and the bank check flag are all read from the same
			// selection before deciding whether to open the tab.
			Set<Long> detailIds = HandLinkBillHelper.showBotpTransDetails(selectedRows,"cas_exchangebill");
			List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(selectedRows,"cas_exchangebill");
			String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail1(selectedRows,"cas_exchangebill");
			// The tab opens when the operation succeeded or when detail ids were found; for
			// example, a failed operation with two detail ids still opens it, carrying only
			// detailIds and no receiptID or receiptNo.
			if ((!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) || (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0)) {
				FormShowParameter para = new FormShowParameter();
				para.setFormId("cas_multitag");
				// The rights-check app id is "cbei" when this list was opened under the app "cas",
				// and "bei" for any other app id.
				String appId = "cas".equals(this.getView().getFormShowParameter().getAppId()) ? "cbei" : "bei";
				para.getCustomParams().put("checkRightAppId", appId);
				if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
					para.setCustomParam("receiptID", bankcheckflag);
					para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
				}
				if (detailIds.size() > 0) {
					para.setCustomParam("detailIds", JSON.toJSONString(detailIds));
				}
				para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(para);
			}
		} else if("matchdetail".equals(key)){
			//人工匹配
			BillList list = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			// The comma-separated field list passed here must match the one used in
			// confirmCallBack for the CONFIRM_MANUALMATCH answer.
			ManualMatchHelper.bizBillMatchDetail(this.getView(), afterDoOperationEventArgs, selectedRows, this,list.getEntityId(),"org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The item key is compared case-insensitively, so this runs the voucher pre-check instead
		// of invoking cancelexchange directly.
		if ("tblcancelexchange".equalsIgnoreCase(itemKey)) {
		    cancelExc();
		}
	}

	/**
	 * Builds the list of selected bills that already have vouchers and picks one of three paths: a
	 * one-line confirmation, a summary confirmation, or the operation with no prompt.
	 */
	private void cancelExc() {
		BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no rows selected a tip is shown and nothing is loaded or invoked.
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        List<Long> exchangeBillPks = new LinkedList<>();

        for (ListSelectedRow selectedRow : selectedRows) {
            // Primary keys are cast to Long, so the list is expected to hold numeric ids.
            exchangeBillPks.add((Long)selectedRow.getPrimaryKeyValue());
        }

        QFilter idFilter = new QFilter("id", "in", exchangeBillPks);
        // Only the four fields needed for the voucher check are loaded.
        DynamicObject[] exchangeBills = BusinessDataServiceHelper.load("cas_exchangebill", "id,billno,isvoucher,billstatus", new QFilter[]{idFilter});
        StringBuilder sb = new StringBuilder();
        int voucherBillCount = 0;

        // voucherBillCount counts only loaded bills whose isvoucher is true. Selected ids that
        // load nothing are not counted.
        for (DynamicObject obj : exchangeBills) {
            if (obj.getBoolean("isvoucher")) {
                ++voucherBillCount;
                String billno = obj.getString("billno");
                sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "ExchangeBillList_2", "fi-cas-formplugin", new Object[0]), billno));
            }
        }

        // With exactly one such bill its line goes into the question itself. The substring drops
        // the last two characters of the built text, the trailing "\r\n".
        if (voucherBillCount == 1) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("%s,是否继续取消兑换？", "ExchangeBillList_3", "fi-cas-formplugin", new Object[0]), sb.substring(0, sb.length() - 2)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else if (voucherBillCount > 0) {
            // With two or more such bills the title gives the count, for example "3", and the full
            // newline-separated list goes into the message body.
            this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消兑换？", "ExchangeBillList_4", "fi-cas-formplugin", new Object[0]), voucherBillCount), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else {
            // When no loaded bill has a voucher the operation runs without asking.
            getView().invokeOperation("cancelexchange");
        }
	}
	
	/**
	 * 二次确认交易
	 */
	 @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Only a Yes answer on the id set in cancelExc triggers the operation; No does nothing.
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            getView().invokeOperation("cancelexchange");
        }

		 // A Yes on the manual-match callback confirms the match with the same field list used
		 // when it was started in afterDoOperation.
		 if ("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)) {
			 ManualMatchHelper.confirmBizBillMatchDetail(this.getView(),"org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
		 }
    }

	/**
	 * 是否跟踪入口
	 */
	public boolean isTrack(){
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object isTrack = formShowParameter.getCustomParam("isTrack");
		// A missing or empty parameter counts as false; otherwise the value is cast to boolean, so
		// it must be a Boolean.
		return EmptyUtil.isEmpty(isTrack) ? false :(boolean)isTrack;
	}
}
