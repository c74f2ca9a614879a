/*
 * After the "receipt" operation on the list, collects the selected rows' linked transaction-detail
 * ids, receipt numbers and bank check flag, all looked up against cas_agentpaybill. If the
 * operation succeeded or any detail ids were found, these are passed as JSON custom parameters to
 * cas_multitag, opened in a new main tab. Otherwise a tip says no electronic receipt is linked.
 */
package kd.fi.cas.formplugin.agentpay;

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
 * 代付回单列表页面
 */
public class AgentReceiptListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        final String operateKey = args.getOperateKey();
        if ("receipt".equals(operateKey)) {//查看电子回单
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // All three lookups run before the operation result is checked, so they run even when
            // nothing will be shown.
            Set<Long> detailIds = HandLinkBillHelper.showBotpTransDetails(selectedRows, "cas_agentpaybill");
            List<String> receiptNos = HandLinkBillHelper.getReceiptNoByDetails(selectedRows, "cas_agentpaybill");
            String bankcheckflag = HandLinkBillHelper.getBankCheckFlagNoDetail(selectedRows, "cas_agentpaybill");
            // Either a successful operation or at least one linked detail id is enough to open the
            // receipt view.
            if ((!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) || (CasHelper.isNotEmpty(detailIds) && detailIds.size() > 0)) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_multitag");
                if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
                    // Receipt id and numbers are passed only when the operation succeeded. A form
                    // opened through the detail-id route alone carries only detailIds.
                    para.setCustomParam("receiptID", bankcheckflag);
                    para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
                }
                // detailIds is dereferenced without a null check here, so showBotpTransDetails is
                // expected to return a set.
                if (detailIds.size() > 0) {
                    para.setCustomParam("detailIds", JSON.toJSONString(detailIds));//为无交易流水查询回单准备捆绑param
                }
                // The receipt view opens as a new main tab rather than a modal dialog.
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(para);
            } else {
                getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
