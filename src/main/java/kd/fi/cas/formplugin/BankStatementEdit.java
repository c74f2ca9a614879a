/*
 * Edits a bank statement bill. The account picker leaves out virtual accounts, and the delete
 * button is hidden while the statement is marked checked. Each imported row must resolve its org,
 * match a period by its business date and have exactly one of debit or credit non-zero. Only then
 * are the period, validity flag and import source filled in.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.RecDecInitHelper;

public class BankStatementEdit extends BillEditPlugin {

    /**
     * Written into "source" on every row created through import.
     */
    private static final String SOURCE_STANDARD_IMPORT = "3";

    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("accountbank");
        initF7();
    }

    private void initF7() {
		BasedataEdit accountBankF7 = this.getControl("accountbank");
		accountBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			// The not-virtual condition is appended to the picker's existing filters rather than
			// replacing them.
			qFilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
			showParameter.getListFilterParameter().setQFilters(qFilters);
		});

	}

    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rerun on every data bind, so bar_del visibility follows the current ischeck value.
		boolean isCheck = (boolean) this.getModel().getValue("ischeck");
        if (isCheck) {
            this.getView().setVisible(false, "bar_del");
        } else {
            this.getView().setVisible(true, "bar_del");
        }
	}

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Long orgPk = this.getPk("org");
        Date bizDate = (Date) this.getValue("bizdate");
        // An unresolved org code aborts this row's import before any period lookup.
        if (orgPk == null) {
            throw new KDBizException(ResManager.loadKDString("填写的组织编码不存在。",
                "BankStatementEdit_1", "fi-cas-formplugin", new Object[0]));
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgPk, bizDate);
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("无法根据日期匹配组织期间。",
                "BankStatementEdit_0", "fi-cas-formplugin", new Object[0]));
        }
        // 借方金额和贷方金额必须有且只有一方不为0
        BigDecimal debitAmount = (BigDecimal) this.getValue("debitamount");
        // A blank amount is treated as zero for the rule below.
        if (debitAmount == null) {
            debitAmount = BigDecimal.ZERO;
        }
        BigDecimal creditAmount = (BigDecimal) this.getValue("creditamount");
        if (creditAmount == null) {
            creditAmount = BigDecimal.ZERO;
        }
        // Debit 100 with credit 0 passes. Both 0, or debit 100 with credit 50, throws and rejects
        // the row.
        if ((creditAmount.compareTo(BigDecimal.ZERO) == 0 && debitAmount.compareTo(BigDecimal.ZERO) == 0)
            || (creditAmount.compareTo(BigDecimal.ZERO) != 0 && debitAmount.compareTo(BigDecimal.ZERO) != 0)) {
            String msg = ResManager.loadKDString("银行对账单的借贷金额不合法,不能导入。",
                "BankStatementEdit_3", "fi-cas-formplugin", new Object[0]);
            throw new KDBizException(msg);
        }

        // These fields are set only after every check has passed, so a rejected row gets none of
        // them.
        this.setValue("period", period);
        this.setValue("isvalid", RecDecInitHelper.getValid(orgPk, bizDate));
        this.setValue("source", SOURCE_STANDARD_IMPORT);
    }


}
