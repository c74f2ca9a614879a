/*
 * Backs a dialog for picking one letter of credit for a pay bill, whose id the opener passes as
 * the payBillId custom parameter. On creation it copies the bill's actual pay amount and currency
 * into the form and sets two label texts. The letter-of-credit F7 is filtered from the same bill
 * through PaymentBillEdit.lcBizF7Filter. Picking a letter fills creditamt. A successful confirm
 * returns the pay bill id and the letter's bill number to the parent, then closes the dialog.
 */
package kd.fi.cas.formplugin.pay;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.PaymentBillEdit;

public class PayBillSelectCreditEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is attached at listener registration, so it is in place before the user
        // can open the lettercredit lookup.
        initCreditBillF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Reached only for a successful confirm. If no letter is chosen, the dialog stays open
        // with a tip.
        if ("confirm".equals(operateKey) && e.getOperationResult().isSuccess()) {
            DynamicObject creditBill = (DynamicObject) this.getModel().getValue("lettercredit");
            if (creditBill != null) {
                // 获取父页面传过来的数据
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Object payBillId = formShowParameter.getCustomParam("payBillId");

                String lcBillNo = creditBill.getString("billno");
                // The parent receives these two keys, paybillid and lcBillNo, spelled exactly so.
                Map<String, Object> returnData = new HashMap<>(8);
                returnData.put("paybillid", payBillId);
                returnData.put("lcBillNo", lcBillNo);

                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择信用证后确定。", "PayBillSelectCreditEdit_0", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 信用证单据F7
     */
    private void initCreditBillF7() {
        // 关联单据，信用证F7限制
        BasedataEdit creditBillEdit = this.getControl("lettercredit");
        // The pay bill is queried again each time the lookup opens. This way the filter uses the
        // bill's stored org, payer bank, currency, actual pay amount and payee at that moment.
        creditBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取父页面传过来的数据
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object payBillId = formShowParameter.getCustomParam("payBillId");
            DynamicObject payInfo = QueryServiceHelper
                    .queryOne("cas_paybill",
                            "id,org,payerbank,dpcurrency,actpayamt,payeetype,payeename",
                            new QFilter[]{new QFilter("id", "=", payBillId)});
            // If no pay bill matches payBillId, the lookup opens with neither the filter nor the
            // single-select setting.
            if (payInfo != null) {
                Long orgId = payInfo.getLong("org");
                Long bankId = payInfo.getLong("payerbank");
                Long dpcurrencyId = payInfo.getLong("dpcurrency");
                BigDecimal actPayAmt = payInfo.getBigDecimal("actpayamt");
                String payeeType = payInfo.getString("payeetype");
                String payeeName = payInfo.getString("payeename");
                QFilter qFilter = PaymentBillEdit.lcBizF7Filter(orgId, bankId, dpcurrencyId, actPayAmt, payeeType, payeeName);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Single selection limits lettercredit to one letter, matching the single bill
                // number returned on confirm.
                showParameter.setMultiSelect(false);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取父页面传过来的数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object payBillId = formShowParameter.getCustomParam("payBillId");
        // Only amount and currency are read here. With no matching bill, these fields keep their
        // defaults, while the labels are still set.
        DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill",
                "id,actpayamt,dpcurrency", new QFilter[]{new QFilter("id", "=", payBillId)});
        if (payBill != null) {
            // 获取实付金额和付款币别
            BigDecimal payAmt = payBill.getBigDecimal("actpayamt");
            Long currency = payBill.getLong("dpcurrency");
            this.getModel().setValue("payamt", payAmt);
            this.getModel().setValue("currency", currency);
        }
        this.getModel().setValue("textfield",
                ResManager.loadKDString("信用证合计金额：", "PayBillSelectCreditEdit_1", "fi-cas-formplugin", new Object[0]));
        this.getModel().setValue("textfield1",
                ResManager.loadKDString("付款处理合计金额：", "PayBillSelectCreditEdit_2", "fi-cas-formplugin", new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only lettercredit changes are handled. Clearing it resets creditamt to zero rather than
        // leaving the previous letter's amount.
        switch (key) {
            case "lettercredit":
                Object creditObj = this.getModel().getValue("lettercredit");
                if (null != creditObj) {
                    DynamicObject creditBill = (DynamicObject) creditObj;
                    this.getModel().setValue("creditamt", creditBill.getBigDecimal("amount"));
                } else {
                    this.getModel().setValue("creditamt", BigDecimal.ZERO);
                }
                break;
            default:
                break;
        }
    }
}
