/*
 * Sets up the manual bank journal edit form on top of ManualJournalEditPlugin. It supplies the
 * bill type and the bank-account query filters, reacts to changes of the accountbank field through
 * the inherited changeAccount, and sets a localized source bill type label on new records.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 手工银行日记账
 */
public class ManualBankJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualbankjournal";
    }

    @Override
    protected QFilter[] getAcctFilter(boolean isContainsClosed, List<Long> orgPks) {
        List<QFilter> qFilterList = new ArrayList<>();
        // The org filter goes in either way; getUsableFilter is added only when isContainsClosed
        // is false.
        if (isContainsClosed) {
            qFilterList.add(AccountBankHelper.getAccountBankFilterByOrg(orgPks));
        } else {
            qFilterList.add(AccountBankHelper.getAccountBankFilterByOrg(orgPks));
            qFilterList.add(AccountBankHelper.getUsableFilter());
        }
        // These two filters are added in every case, so the array holds three filters when
        // isContainsClosed is true and four otherwise.
        qFilterList.add(VisibleVirtualAcctHelper.virtualAcctQfNew());
        qFilterList.add(new QFilter("isvirtual", "=", "0"));
        return qFilterList.toArray(new QFilter[0]);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The super call always runs first; account handling is skipped while isAutoFilling() is
        // true.
        if (this.isAutoFilling()) {
            return;
        }
        // Read for every changed property but used only for accountbank, and only the first
        // change-set entry is taken.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "accountbank":
                changeAccount(newValue);
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("sourcebilltype",
                ResManager.loadKDString("银行日记账", "ManualBankJournalEditPlugin_0", "fi-cas-formplugin"));
    }
}
