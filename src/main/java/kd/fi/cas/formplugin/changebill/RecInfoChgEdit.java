/*
 * Edits a change bill that replaces the receiving-side payment details of a source pay bill or
 * agent pay bill. When a new bill opens with sourceType and sourceId parameters, it loads that
 * source bill and copies its header values and either one row (pay bill) or the selected agent
 * entry rows into the "entrys" grid. On each data bind it refreshes the payer account from the
 * source bill, fills blank after-change bank names and hides the cash account field for digital
 * RMB settlement. Edits to the after-change bank and to its name keep each other, province, city
 * and bank number in step, and isSelectBankF7 stops the two handlers from looking each other up
 * again. Save and submit are cancelled unless the helper reports changed payment info.
 */
package kd.fi.cas.formplugin.changebill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * desc: 付款业务单变更单编辑插件
 *
 */
public class RecInfoChgEdit extends AbstractBillPlugIn {

    /**
     * Shared between the two propertyChanged cases: true only while the afterrecerbank handler
     * writes the bank's name, and reset right after that single write.
     */
    private boolean isSelectBankF7 = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the bank name field is registered, so click below reacts only to that key.
        this.addClickListeners("afterrecerbankname");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("afterrecerbankname".equals(key)) {
            // 清空收款银行 显示输入收款银行名称，同时也触发change事件
            this.getModel().setValue("afterrecerbank", null);
            // Opening the selector after clearing means a new pick goes through propertyChanged,
            // which refills the name, province, city and bank number for that row.
            BasedataEdit changeBankF7 = this.getControl("afterrecerbank");
            changeBankF7.click();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs before the row check, so the payer account is refreshed whether or not the grid has
        // rows.
        setPayerAcct();
        DynamicObjectCollection entryRows = getModel().getEntryEntity("entrys");
        if (EmptyUtil.isNoEmpty(entryRows)) {
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject row = entryRows.get(i);
                DynamicObject bank = row.getDynamicObject("afterrecerbank");
                String bankName = row.getString("afterrecerbankname");
                // Only rows with a bank but an empty name are filled; a name that already holds
                // text is kept, even if it differs from the bank's name.
                if (bank != null && "".equals(bankName)) {
                    this.getModel().setValue("afterrecerbankname", bank.getString("name"), i);
                }
            }
            // 结算方式为数字人民币时隐藏变更后现金账户字段
            setAfterPayerAcctCashVisible(entryRows);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String sourceType = (String) formShowParameter.getCustomParam("sourceType");
        Long sourceId = (Long) formShowParameter.getCustomParam("sourceId");
        String changeCause = (String) formShowParameter.getCustomParam("changeCause");
        // Both parameters are needed; without them the bill keeps its defaults, and remark and
        // alterationuser below are not set either, since the return comes first.
        if (sourceType == null || sourceId == null) {
            return;
        }
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        BillModel model = (BillModel) this.getModel();
        // Status "A" and change type "recchg" are fixed for every change bill created from a
        // source bill.
        model.setValue("billstatus", "A");
        model.setValue("sourcebillno", bizBill.get("billno"));
        model.setValue("payeetype", bizBill.get("payeetype"));
        model.setValue("chgtype", "recchg");
        model.setValue("sourcetype", sourceType);
        model.setValue("sourcebilltype", sourceType);
        model.setValue("sourcebillid", sourceId);
        model.setValue("org", bizBill.getDynamicObject("org").getLong("id"));
        model.setValue("sourcecurrency", bizBill.getDynamicObject("currency").getLong("id"));
        model.setValue("applyuser", RequestContext.get().getUserId());
        DynamicObject settletypeObj = bizBill.getDynamicObject("settletype");
        Object settletypeId = null;
        // settletypeId stays null when the source has no settlement type, so the copied rows get
        // an empty settletype.
        if(EmptyUtil.isNoEmpty(settletypeObj)){
            settletypeId = settletypeObj.getPkValue();
        }
        // A pay bill maps onto row 0 only, and some names differ: recername takes recaccbankname,
        // recacctbank takes payeebanknum and recerbank takes payeebank.
        if ("cas_paybill".equals(sourceType)) {
            model.setValue("usage", bizBill.getString("usage"), 0);
            model.setValue("actpayamt", bizBill.get("actpayamt"), 0);
            model.setValue("recer", bizBill.get("payeename"), 0);// 收款人
            model.setValue("recerid", bizBill.get("payee"), 0);// 收款人ID
            model.setValue("recername", bizBill.get("recaccbankname"), 0);
            model.setValue("recacctbank", bizBill.get("payeebanknum"), 0);
            model.setValue("recerbank", bizBill.get("payeebank"), 0);
            model.setValue("payeebankname", bizBill.get("payeebankname"), 0);
            model.setValue("recprovince", bizBill.get("recprovince"), 0);
            model.setValue("reccity", bizBill.get("reccity"), 0);
            model.setValue("recbanknumber", bizBill.get("recbanknumber"), 0);
            String businessType = bizBill.getString("businesstype");
            model.setValue("businesstype", businessType, 0);
            // Institution code and name are copied only for the wallet business type; other types
            // leave them empty.
            if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) {
                model.setValue("institutioncode", bizBill.get("institutioncode"), 0);
                model.setValue("institutionname", bizBill.get("institutionname"), 0);
            }
            model.setValue("settletype", settletypeId, 0);
        } else if ("cas_agentpaybill".equals(sourceType)) {
            DynamicObjectCollection entry = bizBill.getDynamicObjectCollection("entry");
            // The parameter is a JSON array of entry primary keys; when it is missing or empty,
            // the list stays empty and the filter below keeps every entry row, e.g. all three rows
            // of a three-row entry.
            Object selectEntryRowStr = formShowParameter.getCustomParam("selectEntryRows");
            List<Object> selectEntryRows = new ArrayList<>(10);
            if (!EmptyUtil.isEmpty(selectEntryRowStr)) {
                selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
            }
            List<DynamicObject> selectAgtEntryDo = new ArrayList<DynamicObject>();
            for (DynamicObject rowDO : entry) {
                if (selectEntryRows.size() < 1 || selectEntryRows.contains(rowDO.getPkValue())) {
                    selectAgtEntryDo.add(rowDO);
                }
            }
            // When the helper returns true, the amount column is written as zero instead of the
            // row's e_amount.
            boolean needEncrypVisable = PayInfoChgHelper.isNeedEncrypVisable(bizBill);
            // Clearing the grid first makes the batch below leave exactly one row per selected
            // entry.
            this.getModel().deleteEntryData("entrys");
            TableValueSetter vs = new TableValueSetter();
            // Field order must match the value order in each addRow array; adding or moving a
            // field needs the same change there.
            vs.addField("actpayamt")
                    .addField("recer")
                    .addField("recerid")
                    .addField("recername")
                    .addField("payeetype")
                    .addField("recacctbank")
                    .addField("payeebankname")
                    .addField("usage")
                    .addField("sourceentryid")
                    .addField("recprovince")
                    .addField("reccity")
                    .addField("recbanknumber")
                    .addField("settletype")
                    .addField("businesstype");
            for (DynamicObject selectAgtEntry : selectAgtEntryDo) {
                vs.addRow(new Object[]{
                        needEncrypVisable ? new BigDecimal("0") : selectAgtEntry.getBigDecimal("e_amount"),
                        EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? "" :
                                selectAgtEntry.getDynamicObject("payee").getString("name"),
                        EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? 0 :
                                selectAgtEntry.getDynamicObject("payee").getPkValue(),
                        selectAgtEntry.get("payeename"),
                        bizBill.get("payeetype"),
                        selectAgtEntry.get("payeeacctbank"),
                        selectAgtEntry.get("payeebankname"),
                        selectAgtEntry.get("e_remark"),
                        selectAgtEntry.getPkValue(),
                        selectAgtEntry.get("recprovince"),
                        selectAgtEntry.get("reccity"),
                        selectAgtEntry.get("payeebanknumber"),
                        settletypeId,
                        bizBill.get("businesstype")
                });
            }
            // The batch creation is bracketed by beginInit and endInit, so the rows are filled
            // while the model is in init mode.
            model.beginInit();
            model.batchCreateNewEntryRow("entrys", vs);
            model.endInit();
        }

        // Runs for both source types and for any other sourceType as well, as long as the
        // parameters were present.
        model.setValue("remark", changeCause);
        model.setValue("alterationuser", RequestContext.get().getUserId());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyname = e.getProperty().getName();
        switch (keyname) {
            case "afterrecerbank":
                // Only the first entry of the change set is read; its row index decides which grid
                // row gets the bank's details.
                DynamicObject newAfterBank = (DynamicObject) e.getChangeSet()[0].getNewValue();
                int index = e.getChangeSet()[0].getRowIndex();
                if (newAfterBank != null) {
                    // The flag covers only the name write, so the name handler skips its lookup
                    // for this change and no other.
                    isSelectBankF7 = true;
                    this.getModel().setValue("afterrecerbankname", newAfterBank.getString("name"), index);
                    isSelectBankF7 = false;
                    this.getModel().setValue("afterrecprovince", newAfterBank.getString("provincetxt"), index);
                    this.getModel().setValue("afterreccity", newAfterBank.getString("citytxt"), index);
                    this.getModel().setValue("afterrecbanknumber", newAfterBank.getString("union_number"), index);
                }else{
                    // Clearing the bank clears province, city and bank number, but leaves the
                    // typed bank name as it is.
                    this.getModel().setValue("afterrecprovince", null);
                    this.getModel().setValue("afterreccity", null);
                    this.getModel().setValue("afterrecbanknumber", null);
                }
                return;
            case "afterrecerbankname":
                // A bank picked from the F7 has already filled the name, so the name change it
                // causes must not look the bank up again by name. The flag is set only while the
                // pick fills the name, so typed names still trigger a lookup.
                if(isSelectBankF7){
                    return;
                }
                // The typed name must equal a bd_bebank name exactly; a name matching no bank
                // clears the bank and the three detail fields.
                String bankName = (String) e.getChangeSet()[0].getNewValue();
                QFilter qFilterName = new QFilter("name", "=", bankName);
                DynamicObject beBank = BusinessDataServiceHelper.loadSingle("bd_bebank", new QFilter[]{qFilterName});
                if (beBank != null) {
                    // Setting the bank re-enters propertyChanged under afterrecerbank, which
                    // writes the bank's own name back under the flag and fills province, city and
                    // union number.
                    this.getModel().setValue("afterrecerbank", beBank);
                }else{
                    this.getModel().setValue("afterrecerbank", null);
                    this.getModel().setValue("afterrecprovince", null);
                    this.getModel().setValue("afterreccity", null);
                    this.getModel().setValue("afterrecbanknumber", null);
                }
                return;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            // Only save and submit are checked; other operations pass through. The helper is given
            // the whole data entity, grid rows included.
            boolean ischange = PayInfoChgHelper.payInfoChanged(this.getModel().getDataEntity(true));
            if (!ischange) {
                this.getView().showTipNotification(ResManager.loadKDString("支付信息无变更，请重新填写。",
                        "RecInfoChgEdit_0", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    private void setAfterPayerAcctCashVisible(DynamicObjectCollection entrys){
        // Shown when the grid is empty or the first row's settle type is not digital RMB; only row
        // 0 decides, e.g. a first row with cash settlement shows the field whatever the later rows
        // hold.
        boolean isShow = !EmptyUtil.isNoEmpty(entrys) || !BaseDataHelper.isSettleTypeDcep(entrys.get(0).getDynamicObject("settletype"));
        getView().setVisible(isShow,"afterpayeracctcash");
    }

    /**
     * desc: 设置付款账号字段，现金结算时取现金账户，否则取银行账户
     */
    private void setPayerAcct(){
        // Reads the source bill again on every bind; a bill opened without sourceType and sourceId
        // has no source bill, and its payer account is left as it is.
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        Long sourcebillid = (Long) this.getModel().getValue("sourcebillid");
        if (EmptyUtil.isEmpty(sourcebilltype) || EmptyUtil.isEmpty(sourcebillid)) {
            return;
        }
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(sourcebillid,sourcebilltype);
        // The source's settle type picks which account field on row 0 is written; the other
        // account field is left unchanged.
        DynamicObject settletype = bizBill.getDynamicObject("settletype");
        boolean isSettleTypeCash = BaseDataHelper.isSettleTypeCash(settletype);
        if(isSettleTypeCash){
            // A source bill with no cash account writes id 0 instead of dereferencing null; the
            // bank branch below does the same.
            Long acctCashId = EmptyUtil.isEmpty(bizBill.getDynamicObject("payeracctcash")) ?
                    0L : bizBill.getDynamicObject("payeracctcash").getLong("id");
            this.getModel().setValue("payeracctcash", acctCashId, 0);
        }else{
            Long acctBankId = EmptyUtil.isEmpty(bizBill.getDynamicObject("payeracctbank")) ?
                    0L : bizBill.getDynamicObject("payeracctbank").getLong("id");
            this.getModel().setValue("payeracctbank", acctBankId, 0);
        }
    }
}
