package kd.fi.cas.formplugin.journal.manual;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 手工日记账编辑插件基类：the account picker of the journal's org, and the currency of the chosen account.
 */
public abstract class ManualJournalEditPlugin extends AbstractBillPlugIn {

    /**
     * True only while changeAccount sets the currency. Change handlers can use isAutoFilling to
     * tell that set from a user edit.
     */
    private boolean autoFilling;

    /**
     * 单据类型
     */
    protected abstract String getBillType();

    /**
     * 账户过滤：the accounts of the orgs, closed ones too when isContainsClosed.
     */
    protected abstract QFilter[] getAcctFilter(boolean isContainsClosed, List<Long> orgPks);

    /**
     * The account field: a bank journal's accountbank, a cash journal's accountcash.
     */
    private String getAccountKey() {
        // Any entity without an accountbank property is taken as a cash journal.
        return this.getModel().getDataEntityType().getProperty("accountbank") != null ? "accountbank" : "accountcash";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountEdit = this.getControl(getAccountKey());
        accountEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org chosen, the list is filtered on org id 0.
            List<Long> orgPks = Collections.singletonList(org == null ? 0L : org.getLong("id"));
            // A saved journal may keep an account that has been closed since.
            boolean isContainsClosed = !OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            for (QFilter filter : getAcctFilter(isContainsClosed, orgPks)) {
                // These filters are added to the picker's own each time it opens.
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        });
    }

    /**
     * 是否正在自动填值：true while this plug-in sets values itself.
     */
    protected boolean isAutoFilling() {
        return autoFilling;
    }

    /**
     * 账户变更：the currency becomes the account's default currency, else its first one.
     */
    protected void changeAccount(Object newValue) {
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject account = (DynamicObject) newValue;
        DynamicObject currency = account.getDynamicObject("defaultcurrency");
        DynamicObjectCollection currencies = account.getDynamicObjectCollection("currency");
        // The default currency wins. The first currency row counts only without it, and with
        // neither the currency is set to null.
        if (currency == null && currencies != null && !currencies.isEmpty()) {
            currency = currencies.get(0).getDynamicObject("fbasedataid");
        }
        autoFilling = true;
        try {
            // The finally clears the flag even when setValue throws, so it never stays set.
            this.getModel().setValue("currency", currency);
        } finally {
            autoFilling = false;
        }
    }
}
