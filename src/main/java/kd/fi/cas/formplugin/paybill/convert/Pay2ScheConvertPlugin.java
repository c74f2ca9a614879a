/*
 * Fills in payment-schedule records created from payment bills, in the afterConvert event. For
 * each target it loads the whole source payment bill. When the target's mapped sourcebillid and
 * the payment bill's sourcebilltype are both present, it also loads that upstream bill to copy its
 * number. It then sets an expected date, audited status, and balance and pending amounts equal to
 * the requested amount. It also sets settlement and account types from the requested settlement
 * type, payment channels, an entrust link and third-party institution data for wallet business.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.util.PsdUtils;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class Pay2ScheConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Settlement-type code for which the letter-of-credit arrival number is copied; it is also one
     * of the draft-type codes below.
     */
    private static final String SETTLE_TYPE_ARRIVAL = "7";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 来源单行数据 大多是1
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            String[] field = {"sourcebillid", "sourcebilltype"};
            // 来源单据id
            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            // 来源单据数据
            DynamicObject payBillDO = BusinessDataServiceHelper.loadSingle(id, "cas_paybill");

            // 源单的源单编号传递到付款工作台中
            Long sourceBillId = targetBill.getLong("sourcebillid");
            // The id comes from the target but the type comes from the payment bill; loadSingle
            // uses the type as the entity name of the bill to read.
            String sourceBillType = payBillDO.getString("sourcebilltype");
            if (!CasHelper.isEmpty(sourceBillId) && !CasHelper.isEmpty(sourceBillType)) {
                // 源单id和源单类型都不为空时，查询源单单号
                DynamicObject sourDO = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
                String billno = sourDO.getString("billno");
                targetBill.set("sourcebillnumber", billno);
            }
            //若付款单的期望付款日期字段为空，则取付款单的业务日期，若业务日期为空，则取付款单的创建时间，若创建时间也为空，则取当前系统日期
            if(payBillDO.get("expectdate")==null){
                Object srcBizDate = payBillDO.get("bizdate");
                if(srcBizDate ==null){
                    srcBizDate =  payBillDO.get("createtime");
                }
                if(srcBizDate ==null){
                    srcBizDate = new Date();
                }
                targetBill.set("expectdate",srcBizDate);
            }
            // 单据状态 生成时默认审核
            targetBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            //可操作金额默认与付款申请金额相同
            targetBill.set("balanceamt", targetBill.getBigDecimal("applyamt"));
            //待付款金额默认与付款申请金额相同
            targetBill.set("waitpayamt",targetBill.getBigDecimal("applyamt"));
            //付款结算方式自动转换
            DynamicObject applysettletype = targetBill.getDynamicObject("applysettletype");
            // When no settlement type was mapped, none of the settlement or account type logic
            // below runs, and acctbank stays as mapped.
            if(EmptyUtil.isNoEmpty(applysettletype)){
                String settlementtype = applysettletype.getString("settlementtype");
                //票据类结算方式
                Set<String> draftSettlementTypes = Stream.of("2","5","6","7").collect(Collectors.toSet());
                // Codes in this set fill draftsettletype and any other code fills settletype, so
                // exactly one of the two is set.
                if(draftSettlementTypes.contains(settlementtype)){
                    targetBill.set("draftsettletype",applysettletype);
                }else{
                    targetBill.set("settletype",applysettletype);
                }
                //账号类型自动确定
                if(SettleMentTypeEnum.MONEY.getValue().equals(applysettletype.getString("settlementtype"))){
                    // Cash settlement points the account type at cash accounts and leaves acctbank
                    // unset; every other type uses bank accounts and copies the requested account.
                    targetBill.set("acctbanktype","cas_accountcash");
                }else{
                   targetBill.set("acctbanktype","bd_accountbanks");
                   targetBill.set("acctbank",targetBill.getDynamicObject("applyacctbank"));
                }
                //当付款结算方式为7（国内L/C到证）时，取付款单中的到证编号
                if(SETTLE_TYPE_ARRIVAL.equals(settlementtype)){
                    targetBill.set("lcarrivalno",payBillDO.getString("settletnumber"));
                }
            }
            //支付渠道取申请支付渠道
            targetBill.set("paymentchannel",targetBill.get("applypaychannel"));
            // Both the regular and the draft payment channel take the requested channel, whichever
            // settlement field was filled.
            targetBill.set("draftpaychannel",targetBill.get("applypaychannel"));
            //委托付款时，关联付委托单ID取付款单的ID
            if(PsdUtils.isEntrust(payBillDO)) {
                targetBill.set("entrustpayid", payBillDO.getLong("id"));
            }
            //添加三方信息
            if(StringUtils.equals(PayBusinessTypeEnum.WALLETUP.getValue(), payBillDO.getString("businesstype"))){
                // Institution code and name are copied only for the WALLETUP business type; for
                // other types they keep whatever mapping gave.
                targetBill.set("institutioncode",payBillDO.getString("institutioncode"));
                targetBill.set("institutionname",payBillDO.getString("institutionname"));
            }
        }
    }
}
