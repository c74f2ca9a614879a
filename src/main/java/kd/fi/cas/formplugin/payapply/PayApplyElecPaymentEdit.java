/*
 * Keeps the institution code and name of each payee and payer account in step as accounts change
 * on a payment application. When an account field changes, setInstitutionCode looks up the code
 * and name through DcepConverHelper and writes them to the matching row. A payee code that comes
 * from the account is locked, and it is copied to the pay-info row with the same index. Changing
 * the payment type clears the business type on every application entry.
 */
package kd.fi.cas.formplugin.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.DcepConverHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能描述: 电子支付编辑插件
 */
public class PayApplyElecPaymentEdit extends BillEditPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handler always runs first, and only then is the early exit checked, so its
        // processing is never skipped.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // The early exit compares references, not values. It catches cases such as null being
        // replaced by null, but two distinct equal strings still go through the switch.
        if (newValue == oldValue) {
            return;
        }
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        DynamicObjectCollection payInfoEntry = getModel().getEntryEntity("cas_payinfo");
        switch (fieldKey) {
            case "e_payeeaccbank":
                setInstitutionCode("e_payeeaccbank", rowIdx);
                break;
            case "entry_payeraccbank":
                setInstitutionCode("entry_payeraccbank", rowIdx);
                break;
            case "e_institutioncode":
                // 付款信息分录存在对应行时同步
                if (rowIdx < payInfoEntry.size()) {
                    this.setValue("entry_recinstitutioncode", newValue, rowIdx);
                }
                break;
            case "e_institutionname":
                if (rowIdx < payInfoEntry.size()) {
                    this.setValue("entry_recinstitutionname", newValue, rowIdx);
                }
                break;
            case "paymenttype":
                // 支付类型改变时，清空各分录的业务类型
                DynamicObjectCollection payApplyEntry = getModel().getEntryEntity("cas_payapplyentry");
                payApplyEntry.forEach(entry -> entry.set("e_businesstype", null));
                // The entries are changed on the data objects directly, so the entry cache and
                // view are refreshed by hand to show the cleared business types.
                getModel().updateEntryCache(payApplyEntry);
                getView().updateView("cas_payapplyentry");
                break;
            default:
                break;
        }
    }

    /**
     * The institution code and name are derived from the account on the given row. The same row
     * index is used for the application entry and the pay-info entry.
     */
    private void setInstitutionCode(String acctFieldName, int rowIdx) {
        DynamicObject acct = (DynamicObject)getModel().getValue(acctFieldName, rowIdx);
        String institutionCode = DcepConverHelper.getInstitutionCode(acct);
        String institutionName = DcepConverHelper.getInstitutionName(acct);
        // Only a non-empty code counts as found. When it is found, the name is written as
        // returned, even if it is empty.
        if (EmptyUtil.isNoEmpty(institutionCode)) {
            // 收款账号带出机构代码并禁止编辑
            if ("e_payeeaccbank".equals(acctFieldName)) {
                this.setValue("e_institutioncode", institutionCode, rowIdx);
                this.setValue("e_institutionname", institutionName, rowIdx);
                this.getView().setEnable(Boolean.FALSE, rowIdx, "e_institutioncode");
                // 付款信息分录存在对应行时同步
                DynamicObjectCollection payInfoEntry = getModel().getEntryEntity("cas_payinfo");
                if (rowIdx < payInfoEntry.size()) {
                    this.setValue("entry_recinstitutioncode", institutionCode, rowIdx);
                    this.setValue("entry_recinstitutionname", institutionName, rowIdx);
                }
            } else {
                this.setValue("entry_payinstitutioncode", institutionCode, rowIdx);
                this.setValue("entry_payinstitutionname", institutionName, rowIdx);
            }
        } else {
            // With no code for the account, the values from a previous account are cleared and
            // the code is open to the user again.
            if ("e_payeeaccbank".equals(acctFieldName)) {
                getModel().setValue("e_institutioncode", null, rowIdx);
                getModel().setValue("e_institutionname", null, rowIdx);
                this.getView().setEnable(Boolean.TRUE, rowIdx, "e_institutioncode");
            } else {
                getModel().setValue("entry_payinstitutioncode", null, rowIdx);
                getModel().setValue("entry_payinstitutionname", null, rowIdx);
            }
        }
    }

}
