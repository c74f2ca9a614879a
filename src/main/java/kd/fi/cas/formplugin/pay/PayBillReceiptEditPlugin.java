/*
 * Opens the linked electronic bank receipts of the pay bill shown in the edit form after the
 * "receipt" operation. findReceipt gets the linked transaction detail ids, receipt numbers and
 * check flag of the current bill through HandLinkBillHelper. getBankReceipts may append more
 * receipt numbers from a remote service. The values go as custom parameters, mostly JSON, to the
 * cas_multitag form, which opens in a new main tab. With no linked detail ids, a tip is shown
 * instead.
 */
package kd.fi.cas.formplugin.pay;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public class PayBillReceiptEditPlugin extends AbstractBillPlugIn {



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();

        if ("receipt".equals(operateKey)) {
            findReceipt(args, operationResult);
        }
    }

    private void findReceipt(AfterDoOperationEventArgs args, OperationResult operationResult) {
        Set<Long> detailIds;
        List<String> receiptNos;
        String bankcheckflag;
        // All three lookups read the same current data entity under the cas_paybill key, so they
        // describe one bill.
        detailIds =  HandLinkBillHelper.showBotpTransDetails(getModel().getDataEntity(),"cas_paybill");
        receiptNos =  HandLinkBillHelper.getReceiptNoByDetails(getModel().getDataEntity(),"cas_paybill");
        bankcheckflag =  HandLinkBillHelper.getBankCheckFlagNoDetail(getModel().getDataEntity(),"cas_paybill");
        // detailIds is the only data checked here, so a bill with receipt numbers or a check flag
        // but no linked detail ids still gets the "no receipt" tip.
        if (EmptyUtil.isEmpty(operationResult) ||  (!operationResult.isSuccess() || !CasHelper.isNotEmpty(detailIds) || !(detailIds.size() > 0))) {
            getView().showTipNotification(ResManager.loadKDString("暂无关联的电子回单。", "PayBillViewReceiptOp_0",
                    "fi-cas-opplugin", new Object[0]));
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_multitag");
            //增加bei、cbei关联参数
            String appId = this.getView().getFormShowParameter().getAppId();
            // Forms opened from the cas app get "cbei" as the permission app id. All others,
            // including a null app id, get "bei".
            if (appId != null && "cas".equals(appId)) {
                appId = "cbei";
            } else {
                appId = "bei";
            }
            Map<String, Object> customParams = para.getCustomParams();
            customParams.put("checkRightAppId", appId);
            if (!EmptyUtil.isEmpty(operationResult)) {
                // 获取银行回单
                if (operationResult.isSuccess()) {

                    receiptNos = getBankReceipts(receiptNos);

                    String message = args.getOperationResult().getMessage();

                    // The check flag goes as the raw string receiptID and the receipt numbers as a
                    // JSON array in receiptNo.
                    para.setCustomParam("receiptID", bankcheckflag);
                    para.setCustomParam("receiptNo", JSON.toJSONString(receiptNos));
                }
            }
            // 获取银行交易明细的ID
            if (detailIds.size() > 0) {
                para.setCustomParam("detailIds", JSON.toJSONString(detailIds));
            }
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(para);
        }
    }

    /**
     * 获取银行回单
     *
     * @param receiptNos 银行回单
     * @return 银行回单
     */
    private List<String> getBankReceipts(List<String> receiptNos) {
        // 获取支付银行账号
        DynamicObject accountBankDy = (DynamicObject) this.getModel().getValue("payeracctbank");
        // Without a payer account bank, the list is returned unchanged.
        if (accountBankDy != null){
            // The bank is re-read from am_accountbank by primary key to get finorgtype and
            // authquerpt. If no row is found, nothing is added.
            accountBankDy = QueryServiceHelper.queryOne("am_accountbank", "id, finorgtype, authquerpt",
                    new QFilter[]{new QFilter("id", "=", accountBankDy.getPkValue())});
            if (accountBankDy != null) {
                String finorgType = accountBankDy.getString("finorgtype");
                Boolean authQuerpt = accountBankDy.getBoolean("authquerpt");

                // The remote lookup runs only when finorgtype equals "1", ignoring case, and
                // authquerpt is true.
                if ("1".equalsIgnoreCase(finorgType)&&authQuerpt) {
                    Set<Long> ids = new HashSet<>();
                    long id = (long) this.getModel().getValue("id");
                    ids.add( id);
                    // Calls getBankReceipts of queryBankReceiptService under tmc/ifm with a
                    // one-element set holding this bill's id, plus Boolean.TRUE. A null result
                    // adds nothing.
                    Object result = DispatchServiceHelper.invokeBizService("tmc",
                            "ifm", "queryBankReceiptService", "getBankReceipts", new Object[]{ids, Boolean.TRUE});
                    if (result != null) {
                        Set<String> bankReceipts = (Set) result;
                        // The result is appended to the list passed in, and that same list object
                        // is returned.
                        receiptNos.addAll(bankReceipts);
                    }
                }
            }
        }
        return receiptNos;
    }



}
