/*
 * Controls the digital-currency part of a payment bill form: which business types apply, which
 * side shows the institution code and name, and the labels that echo them. Settlement type and
 * business type together decide the layout. After binding, and after each business-type change,
 * the institution panels are set for the payer or payee side, and the labels are refreshed from
 * the institutioncode and institutionname fields. Under wallet transfer, a payer account bank that
 * is empty or does not support electronic payment is cleared, and the payer display labels are
 * rewritten.
 */
package kd.fi.cas.formplugin.pay;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @Description 付款单  数字货币
 *
 */
public class PayBillDcepBaseEdit extends BillEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认隐藏机构编码
        this.getView().setVisible(false, "flex_payer_oncode", "flex_payee_oncode");
        //默认隐藏机构名称
        this.getView().setVisible(false, "flex_payer_onname", "flex_payee_onname");
        //设置机构编码显示
        this.setInstitutionCodeVisible();


        DcepConverHelper.initImage(this.getView());

        this.setInstitutionCodeLab();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base plugin handles the change first; only the keys below add handling here.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "settletype":
                //结算方式
                this.changeSettleType();
                break;
            case "payeracctbank":
                this.synAcctBankInfo();
                break;
            case "institutioncode":
            case "institutionname":
                this.setInstitutionCodeLab();
                break;
            case "businesstype":
                // Both institution fields are cleared before visibility is recomputed, so values
                // entered under one business type do not carry over to another.
                this.setValue("institutioncode",null);
                this.setValue("institutionname",null);
                //设置机构编码显示
                this.setInstitutionCodeVisible();
                DcepConverHelper.initImage(this.getView());
                break;
        }
    }

    private void changeSettleType() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        DynamicObject billtype = this.getDynamicObject("billtype");
        // Cash and digital-currency bill types are skipped. For other bill types, a
        // digital-currency settlement limits the business-type choices to WALLETUP, WALLETESSAY
        // and WALLETTRANSFER and defaults to WALLETTRANSFER, while any other settlement clears the
        // business type.
        if(billtype != null && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()) && !BillTypeConstants.PAYBILL_DCEP.equals(billtype.getPkValue())){
            //查看结算方式是不是数字货币；
            boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
            if(isDcep){
                PaymentBillPluginHelper.initBusinessType(this.getView(), new String[]{PayBusinessTypeEnum.WALLETUP.getValue(),PayBusinessTypeEnum.WALLETESSAY.getValue(),PayBusinessTypeEnum.WALLETTRANSFER.getValue()});
                this.setValue("businesstype", PayBusinessTypeEnum.WALLETTRANSFER.getValue());
            }else{
                this.setValue("businesstype", null);
            }
        }

    }

    /**
     * 同步银行信息
     */
    private void synAcctBankInfo(){
        String businessType = (String) this.getValue("businesstype");
        DynamicObject settleType = (DynamicObject) this.getValue("settletype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        // Only a digital-currency settlement with WALLETTRANSFER checks the account.
        if(isDcep && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)){
            DynamicObject payAccBank = (DynamicObject)this.getValue("payeracctbank");
            // The account is cleared when it is empty or lacks the iselecpayment flag; an empty
            // one is cleared again so the payer labels are refreshed.
            if(EmptyUtil.isNoEmpty(payAccBank) && !payAccBank.getBoolean("iselecpayment") || EmptyUtil.isEmpty(payAccBank)){
                clearPayAccValue();
            }
        }
    }

    private void clearPayAccValue(){
        this.setValue("payeracctbank",null);
        this.setValue("payerbank",null);
        setPayerInfo4Lb();
    }

    private void setPayerInfo4Lb(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // Without an org nothing is refreshed, including the account and bank labels.
        if (org == null) {
            return;
        }
        this.getModel().setValue("orgv", CasHelper.getLocalValue(org,"name"));
        DynamicObject payerAcctBank = (DynamicObject)this.getModel().getValue("payeracctbank");
        // The account number is passed to splitString with 4 and a space; an empty account shows
        // an empty label.
        String v_payerbanknum = EmptyUtil.isEmpty(payerAcctBank) ? "" : StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        Label payerbanknumLabel = this.getControl("payerbanknumv");
        payerbanknumLabel.setText(v_payerbanknum);
        DynamicObject payerBank = (DynamicObject)this.getModel().getValue("payerbank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank,"name");
        }
        Label payerbanknameLabel = this.getControl("payerbanknamev");
        payerbanknameLabel.setText(v_payerbankname);
    }

    private void setInstitutionCodeVisible() {
        String businessType = (String) this.getValue("businesstype");
        DynamicObject settleType = this.getDynamicObject("settletype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        // Wallet top-up puts institution fields on the payer side; wallet essay and transfer put
        // them on the payee side. Other types hide them on both sides, as the initial bind does.
        if(isDcep && PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)){
            this.getView().setVisible(true, "flex_payer_oncode", "flex_payer_onname");
            this.getView().setVisible(false, "flex_payee_oncode", "flex_payee_onname");
        }else if(isDcep && (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType))){
            this.getView().setVisible(false, "flex_payer_oncode", "flex_payer_onname");
            this.getView().setVisible(true, "flex_payee_oncode", "flex_payee_onname");
        }else{
            this.getView().setVisible(false, "flex_payer_oncode", "flex_payer_onname", "flex_payee_oncode", "flex_payee_onname");
        }
    }

    private void setInstitutionCodeLab(){
        String businessType = (String) this.getValue("businesstype");
        DynamicObject settleType = this.getDynamicObject("settletype");
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        // Unlike the visibility method there is no else branch, so for other business types the
        // labels keep their previous text.
        if(isDcep && PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)){
            Label payeroncodeLabel = this.getControl("payeroncode");
            payeroncodeLabel.setText(this.getString("institutioncode"));
            Label payeeoncodeLabel = this.getControl("payeeoncode");
            payeeoncodeLabel.setText("");
            Label payeronnameLabel = this.getControl("payeronname");
            payeronnameLabel.setText(this.getString("institutionname"));
            Label payeeonnameLabel = this.getControl("payeeonname");
            payeeonnameLabel.setText("");
        }else if(isDcep && (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType) || PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType))){
            Label payeroncodeLabel = this.getControl("payeroncode");
            payeroncodeLabel.setText("");
            Label payeeoncodeLabel = this.getControl("payeeoncode");
            payeeoncodeLabel.setText(this.getString("institutioncode"));
            Label payeronnameLabel = this.getControl("payeronname");
            payeronnameLabel.setText("");
            Label payeeonnameLabel = this.getControl("payeeonname");
            payeeonnameLabel.setText(this.getString("institutionname"));
        }
    }
}
