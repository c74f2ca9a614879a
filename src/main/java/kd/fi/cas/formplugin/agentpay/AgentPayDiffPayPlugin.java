/*
 * A dialog that takes a payment amount, agreed rate, quotation mode and currency from the form
 * that opens it. It keeps the actual paid amount (dpamt), the payment amount (payamt), the rate
 * and the fee consistent while the user edits, then sends the values back to the parent on OK.
 * When hasfee is ticked, an edit recomputes dpamt from payamount and the rate, and the difference
 * goes into fee. When hasfee is clear, the edited field drives the others and fee stays zero.
 * Writes made between beginInit and endInit are pushed to the screen by explicit updateView calls.
 */
package kd.fi.cas.formplugin.agentpay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.helper.QuotationHelper;

/**
 * @description： 差异支付表单
 */
public class AgentPayDiffPayPlugin extends AbstractFormPlugin {

    /**
     * Only changes to these fields trigger a recalculation in propertyChanged; edits to any other
     * field are ignored.
     */
    private static String[] propArr = {"payamt", "agreedrate", "hasfee"};

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller's custom parameters are copied into the model unchanged; hasfee is not among
        // them, so it keeps the form's own value.
        Object currencyId = this.getView().getFormShowParameter().getCustomParam("dpcurrency");
        Object payamount = this.getView().getFormShowParameter().getCustomParam("payamount");
        Object payamt = this.getView().getFormShowParameter().getCustomParam("payamt");
        Object agreedrate = this.getView().getFormShowParameter().getCustomParam("agreedrate");
        Object agreedquotation = this.getView().getFormShowParameter().getCustomParam("agreedquotation");
        this.getModel().setValue("dpcurrency", currencyId);
        this.getModel().setValue("payamount", payamount);
        this.getModel().setValue("payamt", payamt);
        this.getModel().setValue("agreedrate", agreedrate);
        this.getModel().setValue("agreedquotation", agreedquotation);

        // The opening calculation always uses the fee-inclusive path, whatever hasfee holds, so
        // dpamt and fee are filled before the user first sees the dialog.
        this.updateActualInfo();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnOk = this.getControl("btnok");
        btnOk.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                //检查手续费填写是否正确，不可为负数
                BigDecimal fee = (BigDecimal) AgentPayDiffPayPlugin.this.getModel().getValue("fee");
                //判断值非负数即可，值为0代表无手续费
                if (fee.compareTo(new BigDecimal(0)) < 0) {
                    // Returning here keeps the dialog open and sends nothing to the parent. A
                    // negative fee can come from updateActualInfo() when dpamt exceeds payamt.
                    AgentPayDiffPayPlugin.this.getView().showTipNotification(ResManager.loadKDString("手续费不可为负数。","AgentPayDiffPayPlugin_0","fi-cas-formplugin",new Object[0]));
                    return;
                }

                // The parent gets only these six keys, named after the model fields; payamount and
                // hasfee are not returned.
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("dpcurrency", AgentPayDiffPayPlugin.this.getModel().getValue("dpcurrency"));
                dataMap.put("payamt", AgentPayDiffPayPlugin.this.getModel().getValue("payamt"));
                dataMap.put("agreedrate", AgentPayDiffPayPlugin.this.getModel().getValue("agreedrate"));
                dataMap.put("dpamt", AgentPayDiffPayPlugin.this.getModel().getValue("dpamt"));
                dataMap.put("fee", AgentPayDiffPayPlugin.this.getModel().getValue("fee"));
                dataMap.put("agreedquotation", AgentPayDiffPayPlugin.this.getModel().getValue("agreedquotation"));
                AgentPayDiffPayPlugin.this.getView().returnDataToParent(dataMap);
                AgentPayDiffPayPlugin.this.getView().close();
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (Arrays.asList(AgentPayDiffPayPlugin.propArr).contains(propName)) {
            // With hasfee ticked, every watched change reruns the full recalculation. Otherwise
            // the changed field's name picks the branch; unticking hasfee itself lands in the
            // "hasfee" case.
            Boolean hasfee = (Boolean) this.getModel().getValue("hasfee");
            if (hasfee) {
                this.updateActualInfo();
            } else {
                this.updateActualInfo(propName);
            }
        }
    }

    /**
     * 依据付款金额和汇率计算实付金额，手续费为付款金额与实付金额之差。
     */
    private void updateActualInfo() {
        BigDecimal payAmt = (BigDecimal) this.getModel().getValue("payamt");
        BigDecimal agreeRate = (BigDecimal) this.getModel().getValue("agreedrate");
        BigDecimal payamount = (BigDecimal) this.getModel().getValue("payamount");
        String agreedquotation = (String) this.getModel().getValue("agreedquotation");
        DynamicObject dpCurrency = (DynamicObject) this.getModel().getValue("dpcurrency");
        // A missing or zero payamt or rate leaves dpamt and fee as they were. compareTo treats
        // 0.00 as zero too.
        if (payAmt == null || agreeRate == null) {
            return;
        }
        if (BigDecimal.ZERO.compareTo(payAmt) == 0 || BigDecimal.ZERO.compareTo(agreeRate) == 0) {
            return;
        }
        // When no currency is set, the conversion uses 10 decimal places; otherwise it uses the
        // currency's amtprecision.
        int round = 10;
        if (dpCurrency != null) {
            round = dpCurrency.getInt("amtprecision");
        }
        // The converted amount comes from payamount (the amount passed in), not from payAmt. The
        // fee is payAmt minus that result: payAmt 1000 with dpAmt 980 gives fee 20, and dpAmt 1020
        // gives fee -20, which the OK button then rejects.
        BigDecimal dpAmt = QuotationHelper.callToCurrency(payamount, agreeRate, agreedquotation, round);
        this.getModel().setValue("dpamt", dpAmt);
        this.getModel().setValue("fee", payAmt.add(dpAmt.negate()));
    }

    /**
     * 不含手续费时，按变更的字段重新计算相关金额或汇率。
     * @param propName 变更的字段名
     */
    private void updateActualInfo(String propName) {
        BigDecimal payAmt = (BigDecimal) this.getModel().getValue("payamt");
        BigDecimal agreeRate = (BigDecimal) this.getModel().getValue("agreedrate");
        BigDecimal payamount = (BigDecimal) this.getModel().getValue("payamount");
        String agreedquotation = (String) this.getModel().getValue("agreedquotation");
        DynamicObject dpCurrency = (DynamicObject) this.getModel().getValue("dpcurrency");
        if (payAmt == null || agreeRate == null) {
            return;
        }
        if (BigDecimal.ZERO.compareTo(payAmt) == 0 || BigDecimal.ZERO.compareTo(agreeRate) == 0) {
            return;
        }
        int round = 10;
        if (dpCurrency != null) {
            round = dpCurrency.getInt("amtprecision");
        }
        // Without a fee, payamt and dpamt are kept equal; each case restores that equality from
        // the field just changed.
        switch (propName) {
            case "payamt":// 付款金额
                this.getModel().beginInit();
                // dpamt mirrors the new payamt and the rate is solved back. When agreedquotation
                // is "0", payAmt 700 and payamount 100 give 7.0000000000; otherwise they give
                // 100/700 = 0.1428571429. The rate is always held to 10 places, HALF_UP.
                this.getModel().setValue("dpamt", payAmt);
                BigDecimal agreedRate;
                if ("0".equals(agreedquotation)) {
                    agreedRate = payAmt.divide(payamount, 10,
                            RoundingMode.HALF_UP);
                } else {
                    agreedRate = payamount.divide(payAmt, 10,
                            RoundingMode.HALF_UP);
                }

                this.getModel().setValue("agreedrate", agreedRate);
                this.getModel().endInit();
                this.getView().updateView("dpamt");
                this.getView().updateView("agreedrate");
                break;
            case "agreedrate":// 汇率
                // The rate stays as entered; dpamt and payamt are both rebuilt from payamount at
                // that rate.
                this.getModel().setValue("agreedrate", agreeRate);
                this.dealDpAmtAndPayAmt(payamount, agreeRate, agreedquotation, round);
                break;

            case "hasfee":// 是否含手续费
                // Fee is reset to zero first, then payamt is set equal to dpamt, so payamt minus
                // dpamt matches the zero fee.
                this.getModel().setValue("fee", BigDecimal.ZERO);
                this.dealDpAmtAndPayAmt(payamount, agreeRate, agreedquotation, round);
                break;
            default:
                break;
        }
    }

    /**
     * Converts once and writes the same value into both dpamt and payamt inside one init block,
     * then refreshes both fields on screen.
     */
    private void dealDpAmtAndPayAmt(BigDecimal payamount, BigDecimal agreeRate, String agreedquotation, int round) {
        BigDecimal amt = QuotationHelper.callToCurrency(payamount, agreeRate, agreedquotation, round);
        this.getModel().beginInit();
        this.getModel().setValue("dpamt", amt);
        this.getModel().setValue("payamt", amt);
        this.getModel().endInit();
        this.getView().updateView("dpamt");
        this.getView().updateView("payamt");
    }

}
