/*
 * Shows the amounts on an agent-pay bill either masked or decrypted. On data binding, and after a
 * successful save, submit, unsubmit or unaudit, setEncryFieldValue asks the helper whether amounts
 * must stay encoded. If so, the helper fills the masked fields and those are shown. Otherwise each
 * entry row's encrypted strings are decoded into the plain amount fields, and those are shown
 * instead. For copied or pushed-down bills, a page-cache flag limits the extra setup to the first
 * binding of the page.
 */
package kd.fi.cas.formplugin.agentpay;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.AgentPayBillPluginHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.ViewUtils;

/**
 * 代付款单金额加密显示编辑插件
 *
 */
public class AgentPayEncodePlugin extends BillEditPlugin {
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // For a copy or a new pushed-down bill, setEncodeAmount is called once with false. The
        // SECOND_BIND flag then stops a rebind of the same page from repeating it.
        if (isCopy()||isBotpNew()){//复制新增不清除原单据的解密金额
            IPageCache pageCache = getPageCache();
            String secondBind = pageCache.get("SECOND_BIND");//二次绑定不清除解密金额
            if (!Boolean.parseBoolean(secondBind)){
                Boolean isClear = false;
                AgentPayBillPluginHelper.setEncodeAmount(this.getModel(), isClear);
                pageCache.put("SECOND_BIND","true");
            }
        }
        setEncryFieldValue();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (result != null) {
            boolean isSuccess = result.isSuccess();
            if (isSuccess) {
                if ("save".equals(key)
                        || "submit".equals(key)
                        || "unsubmit".equals(key)
                        || "unaudit".equals(key)) {//二次绑定的表单解密金额框应该去掉数据改变
                    // Refilling the decoded fields after the operation counts as a model change,
                    // so the flag is reset to keep the saved bill from looking edited.
                    setEncryFieldValue();
                    getModel().setDataChanged(false);
                }
            }
        }

    }


    public void setEncryFieldValue() {
        boolean isVisible = false;
        // isVisible records which mode won and drives the two visibility calls at the end.
        if (AgentPayBillPluginHelper.isEncodeAmount(this.getModel(), this.getView())) {
            AgentPayBillPluginHelper.setEncodeField(this.getModel(), this.getView());
            isVisible = true;
        } else {
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                // Each row's writes go inside their own init block and are then refreshed on
                // screen row by row.
                this.getModel().beginInit();
                //加密金额
                String encryptAmount = (String) this.getModel().getValue("e_encryptamount", i);
                BigDecimal amount = AgentPayBillHelper.decodeAmount(encryptAmount);
                // An amount that cannot be decoded is shown as zero rather than left blank.
                this.getModel().setValue("e_amount", amount != null ? amount : BigDecimal.ZERO, i);
                //加密本位币金额
                String encryptLocalAmount = (String) this.getModel().getValue("e_encryptlocalamt", i);
                BigDecimal  localAmount = AgentPayBillHelper.decodeAmount(encryptLocalAmount);
                this.getModel().setValue("e_localamt", localAmount != null ? localAmount : BigDecimal.ZERO, i);
                this.getModel().endInit();
                this.getView().updateView("e_amount", i);
                this.getView().updateView("e_localamt", i);
            }

        }
        // The two field groups are toggled in opposite directions, so only the masked set or only
        // the plain set is visible at a time.
        ViewUtils.setVisible(this, isVisible, new String[]{"e_amount2", "e_localamt2","encryptpayeeacctbank","encryptunmatchamount","encryptmatchamount"});
        ViewUtils.setVisible(this, !isVisible, new String[]{"e_amount", "e_localamt","payeeacctbank","entryunmatchamount","entrymatchamount"});
    }


    /**
     * 判断单据页面是否为复制界面
     */
    private boolean isCopy() {
        Object value = getView().getFormShowParameter().getCustomParam("iscopy");
        // Only a parameter whose string form is exactly "true" counts, so a Boolean TRUE qualifies
        // too; a missing one does not.
        return value != null && "true".equals(value.toString());
    }

    /**
     * 判断单据页面是否为下推新增界面
     */
    protected boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        // A bill created from another bill that has no primary key yet is treated as a new,
        // unsaved push-down.
        return this.isBotpCreate() && CasHelper.isEmpty(billShowParameter.getPkId());
    }

    protected boolean isBotpCreate() {
        // A non-empty sourcebilltype is what marks the bill as created from another bill.
        final String sourceBillType = this.getString("sourcebilltype");
        return !CasHelper.isEmpty(sourceBillType);
    }
}
