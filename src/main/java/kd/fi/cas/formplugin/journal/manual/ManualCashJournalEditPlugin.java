/*
 * Sets up the manual cash journal edit form: its bill type, cash-account filters, changeAccount
 * handling for accountcash and a localized source bill type label on new records.
 */
package kd.fi.cas.formplugin.journal.manual;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountCashHelper;

/**
 * 手工现金日记账
 */
public class ManualCashJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualcashjournal";
    }

    @Override
    protected QFilter[] getAcctFilter(boolean isContainsClosed, List<Long> orgPks) {
        // Returns one ready-made array from AccountCashHelper scoped to orgPks: getAccountFilter
        // when isContainsClosed is true, getUsableAccountFilter otherwise.
        if (isContainsClosed) {
            return AccountCashHelper.getAccountFilter(orgPks);
        } else {
            return AccountCashHelper.getUsableAccountFilter(orgPks);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (this.isAutoFilling()) {
            return;
        }
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "accountcash":
                // Only reached when not auto-filling, and only the first change-set entry's new
                // value is passed on.
                changeAccount(e.getChangeSet()[0].getNewValue());
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("sourcebilltype",
                ResManager.loadKDString("现金日记账", "ManualCashJournalEditPlugin_0", "fi-cas-formplugin"));
    }
}
