/*
 * Lets the user pick either a bank account from a filtered list or one of the payee's bank entry
 * rows, and returns the choice to the calling form. On new data it appends QFilters, built from
 * the form's custom parameters, to the account list. It also fills the customer or supplier entry
 * grid from the payee's entry_bank rows. Switching tabs records the active tab in the showtab
 * field, and the OK button reads that field to decide which selection to return before closing the
 * view.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * 自由选择
 *
 */
public class FreeChoiceEdit extends DynamicFormPlugin implements TabSelectListener {
	/**
	 * Account statuses that pass the acctstatus "in" filter; accounts in any other status are left
	 * out of the list.
	 */
	private static String[] allowedAcctStatuses = new String[] { "normal", "freeze", "closing", "changing" };
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The account-list filters and the payee's bank rows are set on different controls, so
		// these two calls do not depend on each other.
		this.showBankInfo();
		this.showEntryBank();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		Tab tab = this.getView().getControl("tabap");
		// Without this listener showtab would keep its initial value and btnOk could read the
		// wrong tab.
		tab.addTabSelectListener(this);
	}

	private void showEntryBank() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The caller must pass isCustomer, because it is unboxed by the if below.
		Boolean isCustomer = (Boolean) fsp.getCustomParam("isCustomer");
		String type = (String) fsp.getCustomParam("type");
		Object payeeId = fsp.getCustomParam("payee");
		String entityName = "";
		String selectProperties = "";
		// The customer and supplier grids use different field keys (the supplier ones prefixed
		// with "s") and only the supplier load fetches the agent bank fields; only the matching
		// grid is made visible.
		if (isCustomer) {
			selectProperties = "id,entry_bank.id,entry_bank.bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.currency,entry_bank.isdefault_bank";
			entityName = "customerentrybank";
			this.getView().setVisible(false, new String[] { "supplierentrybank" });
			this.getView().setVisible(true, new String[] { "customerentrybank" });
		} else {
			entityName = "supplierentrybank";
			selectProperties = "id,entry_bank.id,entry_bank.bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.currency,entry_bank.isdefault_bank,entry_bank.agentbankaccount,entry_bank.agentbank";
			this.getView().setVisible(false, new String[] { "customerentrybank" });
			this.getView().setVisible(true, new String[] { "supplierentrybank" });
		}
		// Loads the payee from the entity named by the type parameter, reading only the entry_bank
		// fields listed above.
		DynamicObject payee = BusinessDataServiceHelper.loadSingle(payeeId, type, selectProperties);
		DynamicObjectCollection entryBank = payee.getDynamicObjectCollection("entry_bank");
		// When the payee has no bank rows the grid is left as it was.
		if (entryBank != null && entryBank.size() > 0) {
			// Clearing first keeps a reload from adding the same bank rows twice.
			this.getModel().getEntryEntity(entityName).clear();
			for (DynamicObject entry : entryBank) {
				int newEntryRow = this.getModel().createNewEntryRow(entityName);
				if (isCustomer) {
					this.getModel().setValue("entryid", entry.getPkValue(), newEntryRow);
					DynamicObject bank = entry.getDynamicObject("bank");
					// A missing bank reference is written as 0 rather than null; currency and
					// agent bank below follow the same rule.
					this.getModel().setValue("bank", bank == null ? 0 : bank.getPkValue(), newEntryRow);
					this.getModel().setValue("bankaccount", entry.getString("bankaccount"), newEntryRow);
					this.getModel().setValue("accountname", entry.getString("accountname"), newEntryRow);
					DynamicObject currency = entry.getDynamicObject("currency");
					this.getModel().setValue("currency", currency == null ? 0 : currency.getPkValue(), newEntryRow);
					this.getModel().setValue("isdefault_bank", entry.get("isdefault_bank"), newEntryRow);
				} else {
					this.getModel().setValue("sentryid", entry.getPkValue(), newEntryRow);
					DynamicObject bank = entry.getDynamicObject("bank");
					this.getModel().setValue("sbank", bank == null ? 0 : bank.getPkValue(), newEntryRow);
					this.getModel().setValue("sbankaccount", entry.getString("bankaccount"), newEntryRow);
					this.getModel().setValue("saccountname", entry.getString("accountname"), newEntryRow);
					DynamicObject currency = entry.getDynamicObject("currency");
					this.getModel().setValue("scurrency", currency == null ? 0 : currency.getPkValue(), newEntryRow);
					this.getModel().setValue("sisdefault_bank", entry.get("isdefault_bank"), newEntryRow);
					this.getModel().setValue("agentbankaccount", entry.get("agentbankaccount"), newEntryRow);
					DynamicObject agentBank = entry.getDynamicObject("agentbank");
					this.getModel().setValue("agentbank", agentBank == null ? 0 : agentBank.getPkValue(), newEntryRow);
				}
			}
			// Selecting the first row gives btnOk a current row even if the user confirms without
			// clicking one.
			this.getModel().setEntryCurrentRowIndex(entityName, 0);
			this.getView().updateView(entityName);
		}
	}

	/**
	 * Builds the billlistap filters in order: account status, then the accounts usable by the
	 * internal org, then the currency for certain pay bill types, and finally the
	 * electronic-payment conditions from setDcepFilter.
	 */
	private void showBankInfo() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object internalOrgId = fsp.getCustomParam("internalOrg");
		DynamicObject internalOrg = BusinessDataServiceHelper.loadSingle(internalOrgId, "bos_org", "id");
		List<QFilter> filters = new ArrayList(3);
		QFilter qFilter = new QFilter("acctstatus", "in", allowedAcctStatuses);
		filters.add(qFilter);
		if (internalOrg != null) {
			// The org key is converted to a long through its string form, and a null key becomes
			// 0.
			long orgID = internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString());
			Collection<Long> orgIds = new HashSet(1);
			orgIds.add(orgID);
			// Only account ids that AccountBankHelper reports as usable by this one org stay in
			// the list.
			List<Long> accountIdList = AccountBankHelper.getUseableAccountPks(orgIds);
			QFilter accountAuthAssignFilter = new QFilter("id", "in", accountIdList);
			filters.add(accountAuthAssignFilter);
		}
		String sourceBill = (String) fsp.getCustomParam("sourcebill");
		if ("pay".equalsIgnoreCase(sourceBill)) {
			Object billTypeId = fsp.getCustomParam("billtype");
			DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype", "id");
			// Only the three listed pay bill types narrow the list to the bill's currency, and for
			// other bill types accounts of any currency are shown.
			if (billType != null && (BillTypeConstants.PAYBILL_SYN.equals(billType.getPkValue())
					|| BillTypeConstants.PAYBILL_CASH.equals(billType.getPkValue())
					|| BillTypeConstants.PAYBILL_DCEP.equals(billType.getPkValue()))) {
				Object currencyId = fsp.getCustomParam("currency");
				DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency", "id");
				if (currency != null) {
					filters.add(new QFilter("currency.fbasedataid.id", "=", currency.getLong("id")));
				}
			}
		}
		//数字人民币
		this.setDcepFilter(filters);
		BillList billList = this.getControl("billlistap");
		// Appended to the list control's own filter parameter, so the conditions apply when the
		// list queries its rows.
		billList.getFilterParameter().getQFilters().addAll(filters);
	}

	//数字人民币支付
	private void setDcepFilter(List<QFilter> filters) {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String sourceBill = (String) fsp.getCustomParam("sourcebill");
		// Pay bills are handled by addPaymentFilter, receive bills by the branch below, and any
		// other sourcebill adds no iselecpayment condition.
		if("pay".equalsIgnoreCase(sourceBill)){
			//标识是否需要电子账户
			addPaymentFilter(fsp, filters);

		}
		else if("rec".equalsIgnoreCase(sourceBill)){
			// For receive bills the default "0" shows only non-electronic accounts; it becomes "1"
			// only when the settlement type is DCEP and the business type is WALLETTRANSFER.
			String filterIsElec = "0";
			String businessType = (String) fsp.getCustomParam("businesstype");
			Object settleTypeId = fsp.getCustomParam("settletype"); // 结算方式

			if (EmptyUtil.isNoEmpty(businessType) && EmptyUtil.isNoEmpty(settleTypeId)) {
				DynamicObject settleType = BusinessDataServiceHelper.loadSingle(settleTypeId, "bd_settlementtype", "settlementtype");
				boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
				if (isDcep && PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {
					filterIsElec = "1";
				}
			}
			filters.add(new QFilter("iselecpayment", "=", filterIsElec));
		}
	}


	//付款账户过滤
	private void addPaymentFilter(FormShowParameter fsp, List<QFilter> filters) {
		// Returns without adding any iselecpayment condition when the business type, the
		// settlement type id or its record is empty, or when the settlement type is not DCEP, so
		// such pay bills see electronic and non-electronic accounts alike.
		String filterIsElec = "0";
		String businessType = (String) fsp.getCustomParam("businesstype");
		Object settleTypeId = fsp.getCustomParam("settletype"); // 结算方式

		if (EmptyUtil.isEmpty(businessType)) {
			return;
		}
		if (EmptyUtil.isEmpty(settleTypeId)) {
			return;
		}
		DynamicObject settleType = BusinessDataServiceHelper.loadSingle(settleTypeId, "bd_settlementtype", "settlementtype");
		if (EmptyUtil.isEmpty(settleType)) {
			return;
		}
		//是否是数字人民币
		boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
		if (!isDcep) {
			return;
		}
		//电子钱包 尾差自平 / 额度划拨
		Object payerAcctBankId = fsp.getCustomParam("payeracctbank");//付款方银行账户
		if (EmptyUtil.isNoEmpty(payerAcctBankId)) {
			DynamicObject payAccBank = BusinessDataServiceHelper.loadSingle(payerAcctBankId, "am_accountbank", "relatedsettleacct");
			if (EmptyUtil.isNoEmpty(payAccBank)) {
				// WALLETESSAY limits the list to the settlement accounts linked to the payer
				// account and keeps "0", while WALLETUP keeps accounts that link back to the payer
				// account and switches to "1".
				if (PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType)) { //尾差自平
					//获取关联的所有结算账户
					DynamicObjectCollection relatedsettleacct = payAccBank.getDynamicObjectCollection("relatedsettleacct");
					// Collects the linked account ids from the multi-valued relatedsettleacct
					// field.
					List<Object> accId = relatedsettleacct.stream().map(o -> o.get("fbasedataid_id")).collect(Collectors.toList());
					filters.add(new QFilter("id", "in", accId));
				} else if (PayBusinessTypeEnum.WALLETUP.getValue().equals(businessType)) {//额度划拨
					//当前账户的电子账户
					filters.add(new QFilter("relatedsettleacct.fbasedataid.id", "=", payAccBank.getPkValue()));
					filterIsElec = "1";//标识是否需要电子账户
				}
			}
		}

		//数币账户筛选
		if (PayBusinessTypeEnum.WALLETTRANSFER.getValue().equals(businessType)) {//划拨
			String payeeType = (String) fsp.getCustomParam("type");//收款方类型

			if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType) || AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
				//内部单位
				Object internalOrgId = fsp.getCustomParam("internalOrg");
				DynamicObject internalOrg = BusinessDataServiceHelper.loadSingle(internalOrgId, "bos_org", "id");
				if (EmptyUtil.isNoEmpty(internalOrg)) {
					filterIsElec = "1";//标识是否需要电子账户
				}
			} else if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
				filterIsElec = "1";//标识是否需要电子账户
			}

		}
		// Once the DCEP check has passed, exactly one iselecpayment condition is added; for
		// example, WALLETUP with a payer account adds the relatedsettleacct condition plus
		// iselecpayment = "1".
		filters.add(new QFilter("iselecpayment", "=", filterIsElec));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased before matching, so only the btnok control triggers confirmation.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "btnok":
			this.btnOk();
			break;
		}

	}

	private void btnOk() {
		// With showtab "1" it returns the selected account's primary key with entity
		// am_accountbank; with "2" it returns the current grid row's entry id with bd_customer or
		// bd_supplier.
		String showTab = (String) this.getModel().getValue("showtab");
		Map<String, Object> returnData = new HashMap<String, Object>(2);
		if ("1".equalsIgnoreCase(showTab)) {
			BillList billList = this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 0) {
				returnData.put("entity", "am_accountbank");
				// Only the first selected row is returned, even when several are selected.
				ListSelectedRow row = selectedRows.get(0);
				returnData.put("id", row.getPrimaryKeyValue());
			}
		} else if ("2".equalsIgnoreCase(showTab)) {
			Object entryId;
			FormShowParameter fsp = this.getView().getFormShowParameter();
			Boolean isCustomer = (Boolean) fsp.getCustomParam("isCustomer");
			String entityName = "";
			int rowIndex;
			if (isCustomer) {
				// Reads the grid's current row, which showEntryBank sets to the first row.
				rowIndex = this.getModel().getEntryCurrentRowIndex("customerentrybank");
				entryId = this.getModel().getValue("entryid", rowIndex);
				entityName = "bd_customer";
			} else {
				rowIndex = this.getModel().getEntryCurrentRowIndex("supplierentrybank");
				entryId = this.getModel().getValue("sentryid", rowIndex);
				entityName = "bd_supplier";
			}

			returnData.put("id", entryId);
			returnData.put("entity", entityName);
		}

		// The map is returned even when it is empty, for example when no list row was selected,
		// and the view then closes.
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		String subTabKey = event.getTabKey();
		// A tab key other than the two below falls back to "1", the account list.
		String value = "1";
		switch (subTabKey) {
		case "accountbanktab":
			value = "1";
			break;
		case "entrybanktab":
			value = "2";
			break;
		}
		this.getModel().setValue("showtab", value);
	}
}
