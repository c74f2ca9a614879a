/*
 * Marks a payment bill opened for a supplementary contract, and closes the bill after such a save
 * succeeds. Before data binding, the custom parameter "op_supplecontract" ticks the
 * issupplecontract field. While that field is ticked, save passes a flag to the operation and
 * deleting entry rows requires a selection. A successful save clears the field, blanks the
 * parameter and closes the view.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.CasHelper;

/**
 * @Description: 付款单补充合同插件
 */
public class PayBillEditContractPlugin  extends CasBillEdit implements ClickListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 判断是否是补充合同，是补充合同则勾选
        this.setSuppleContract();
    }

    private void setSuppleContract(){
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object op_supplecontract = billShowParameter.getCustomParam("op_supplecontract");
        // Only the exact string "supplecontract" ticks the field; any other value, or no
        // parameter, leaves the loaded value as it is.
        if (!CasHelper.isEmpty(op_supplecontract) && "supplecontract".equals(op_supplecontract)){
            this.getModel().setValue("issupplecontract", true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if("save".equals(operateKey)  && (Boolean)getModel().getValue("issupplecontract")){
            // Passes the mode to the save operation as the option variable save_issupplecontract,
            // holding the string "true".
            op.getOption().setVariableValue("save_issupplecontract", "true");
        }
        if("deleteentry".equals(operateKey)  && (Boolean)getModel().getValue("issupplecontract")){
            EntryGrid grid = this.getView().getControl("entry");
            int[] selectRows = grid.getSelectRows();
            // With no row selected in the entry grid, the delete is stopped by a business
            // exception that carries the localized prompt.
            if(selectRows.length == 0){
                throw new KDBizException(ResManager.loadKDString("请先选中要操作的行。", "PayBillEditContractPlugin_1", "fi-cas-formplugin",new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        if("save".equals(arg.getOperateKey()) && (Boolean)getModel().getValue("issupplecontract") && arg.getOperationResult().isSuccess()){
            // 点保存后，勾选置为false
            getModel().setValue("issupplecontract", false);
            // 付款单点保存后，关闭当前页面
            BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
            // Blanking the parameter means a later beforeBindData on this view no longer sets
            // issupplecontract back to true.
            showParameter.setCustomParam("op_supplecontract", "");
            // Closing runs only after the field has been reset, so the close does not carry the
            // supplementary-contract flag.
            getView().invokeOperation("close");
        }
    }

}
