/*
 * Drives the payment information change bill (cas_paychgbill). Before the operations listed in
 * operationArr, a saved bill is allowed only when the current user is its applicant or alteration
 * user. The deliver operation opens the cas_paychgdeliver dialog for bills in status "A", and its
 * close callback refreshes the view. After binding, the plugin hides barconfirm in the tr app and
 * shows the business type and digital-currency panel according to the first entry row. Changing an
 * after-change account bank fills that row's institution code and name.
 */
package kd.fi.cas.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description: 收付款信息变更单
 */
public class PayInfoChgPlugin extends AbstractBillPlugIn  {
    /**
     * Action id that links the deliver dialog to closedCallBack.
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    /**
     * Operation keys are matched against this list ignoring case.
     */
    private static final String[] operationArr = new String[]{"save", "submit", "unsubmit", "audit", "unaudit", "delete","confirm", "autoconfirm"};
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "hide" here is what lets click receive that control's events.
        this.addClickListeners("hide");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //在 tr 应用中打开时隐藏 barconfirm 按钮
        String curAppId = this.getView().getFormShowParameter().getAppId();
        if (curAppId != null && curAppId.equals("tr")) {
            this.getView().setVisible(false, new String[]{"barconfirm"});
        }
        setBusinessTypeAndFlexVisible();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        Object id = this.getModel().getDataEntity().getPkValue();
        boolean isRestrictedOperation = Arrays
                .stream(operationArr)
                .anyMatch(o -> o.equalsIgnoreCase(key));
        // A new bill with no primary key yet skips the user check.
        if(isRestrictedOperation && EmptyUtil.isNoEmpty(id)) {
            Long userPK = Long.valueOf(RequestContext.get().getUserId());
            // Finds every change bill where the user is applicant or alteration user; for example,
            // if the user appears on bills 5 and 7, an operation on bill 9 is cancelled.
            QFilter filter =
                    new QFilter("applyuser", "=", userPK)
                    .or(new QFilter("alterationuser", "=", userPK));
            DynamicObjectCollection queryData = QueryServiceHelper.query("cas_paychgbill", "id", filter.toArray());
            // If the user appears on no change bill at all, the operation is cancelled with the
            // same tip as below.
            if (queryData == null || queryData.size() <= 0) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只有变更人或变更申请人才能操作。", "PayInfoChgList_5", "fi-cas-formplugin",new Object[0]));
                return;
            }
            Set<Long> idSet = queryData.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            if (!idSet.contains(id)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只有变更人或变更申请人才能操作。", "PayInfoChgList_5", "fi-cas-formplugin",new Object[0]));
                return;
            }
        }
        // "deliver" is not in operationArr, so the user check above does not apply to it.
        if("deliver".equals(key)){
            // 转交
            DynamicObject paychgbill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
                    "cas_paychgbill",
                    "id,chgtype,billstatus,sourcebillid");
            // Only status "A", which the prompt calls temporarily saved, may be delivered;
            // otherwise a tip is shown and the method returns without cancelling.
            if (!"A".equals(paychgbill.get("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只能转交暂存的收款信息变更数据。", "PayInfoChgList_2", "fi-cas-formplugin",new Object[0]));
                return;
            }
            Object sourceId = getModel().getValue("sourcebillid");
            Object sourceType = getModel().getValue("sourcetype");

            FormShowParameter showParameter = new FormShowParameter();
            StyleCss css = new StyleCss();
            css.setWidth("700");
            css.setHeight("400");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            // The 700 by 400 modal dialog opens in add-new status and receives this bill's id, its
            // source bill id and its source type.
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("sourceId", sourceId);
            showParameter.setCustomParam("sourceType", sourceType);
            showParameter.setFormId("cas_paychgdeliver");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (KEY_CHANGECHG_CALLBACK.equals(e.getActionId())) {
            // The view refreshes on every close of the dialog, even when nothing was returned.
            this.getView().invokeOperation("refresh");
            Map<String,Object> data = (Map<String, Object>) e.getReturnData();
            // A messageId in the returned map is taken as a successful delivery; the tip stays
            // visible for 4000 ms.
            if (null != data && null != data.get("messageId")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("转交成功", "PayInfoChgList_3", "fi-cas-formplugin",new Object[0]), 4000);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("hide".equals(key)){
            // Only hides the panel; the next afterBindData call sets its visibility again from the
            // entry data.
            this.getView().setVisible(Boolean.FALSE,new String[] {"flex_dcepinfo"});
        }
    }

    private void setBusinessTypeAndFlexVisible(){
        boolean isShow = false;//是否显示业务型态
        // Only the first row of entrys decides visibility; with no rows, both fields keep their
        // current state.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entrys",0);
        if (entryRowEntity == null){
            return;
        }
        DynamicObject settleType = entryRowEntity.getDynamicObject("settletype");
        String businessType = entryRowEntity.getString("businesstype");
        // The business type field is shown only for a digital-currency settlement type.
        boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
        if (isDcep){
            isShow = true;
        }
        this.getView().setVisible(isShow,new String[] {"businesstype"});
        //非数币结算不显示数币信息字段
        this.getView().setVisible(Boolean.valueOf(isShow && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)),new String[] {"flex_dcepinfo"});

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read, and its row index is used for the updates
        // below.
        Object newValue =  changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // When the new and old values are the same reference, including both null, nothing is
        // updated.
        if(newValue == oldValue){
            return;
        }
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        switch (fieldKey) {
            // Both bank fields share the same handling of the derived institution fields.
            case "chgpayeeaccbank":
            case "afterpayeracctbank":
                //变更后账号开户行
                DynamicObject acct = (DynamicObject) newValue;
                if(EmptyUtil.isNoEmpty(acct)){
                    String institutionCode = DcepConverHelper.getInstitutionCode(acct);//清算行行号
                    String institutionName = DcepConverHelper.getInstitutionName(acct);//清算行名称
                    this.getModel().setValue("afterinstitutioncode", institutionCode, rowIdx);
                    this.getModel().setValue("afterinstitutionname", institutionName, rowIdx);
                }else{
                    this.getModel().setValue("afterinstitutioncode", null, rowIdx);
                    this.getModel().setValue("afterinstitutionname", null, rowIdx);
                }
                break;
        }
    }
}
