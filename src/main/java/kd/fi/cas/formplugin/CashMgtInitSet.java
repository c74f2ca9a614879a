/*
 * Form plugin for the cash module's initial settings. On open it fills the org, currency, rate
 * table, period type, start period and id from the caller's custom parameters. A missing currency
 * or rate table is taken from the first organisation's base-type account book, or from
 * AccSysHelper base accounting data when no book is found. The start period picker offers only
 * non-adjustment periods of the chosen period type, and changing that type clears the start
 * period. Save checks four required fields first, and the syndata button re-reads currency and
 * rate table from the same sources.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccSysHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 模块初始化参数设置
 */
public class CashMgtInitSet extends AbstractFormPlugin {

	private static Log Logger = LogFactory.getLog(CashMgtInitSet.class);
	/**
	 * The aliases baseCurrencyID and exratetable are the column names getBookInfoByAccSys reads
	 * back from the queried row.
	 */
	private String selectFields = "basecurrency.id baseCurrencyID,exratetable.id exratetable";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final BasedataEdit periodF7 = getControl("startperiod");
		periodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			final DynamicObject type = (DynamicObject) this.getModel().getValue("periodtype");
			// With no period type chosen, the filter compares periodtype with null instead of
			// leaving the list unfiltered; adjustment periods are excluded in both cases.
			QFilter qFilter = null;
			if (type != null && type.getLong("id") > 0) {
				qFilter = new QFilter("periodtype", "=", type.getLong("id"));
			}else {
				qFilter = new QFilter("periodtype", "=", null);
			}
			qFilter = qFilter.and(new QFilter("isadjustperiod", "=", false));
			showParameter.setIsolationOrg(false);
			showParameter.getListFilterParameter().setFilter(qFilter);
			
		});
		this.addClickListeners("syndata");
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final List orgPks = (List) customParams.get("org");
		// Without an org parameter the form keeps its defaults and none of the fields below are
		// filled.
		if (orgPks == null) {
			return;
		}
		this.getModel().setValue("org", orgPks.toArray());
		this.getView().setEnable(false, new String[] { "org" });
		// Only the first organisation is looked up; its id is parsed from text, so a non-numeric
		// value throws NumberFormatException.
		Map<String, Long> baseAccountingInfo = this.getBookInfoByAccSys(Long.parseLong(orgPks.get(0).toString()));
		// An empty map means no base-type account book was found for that organisation, so the
		// base data lookup is tried next.
		if (baseAccountingInfo.size() < 1) {
			// 从基础数据取
			Logger.info(String.format(ResManager.loadKDString("从基础数据取：%s", "CashMgtInitSet_6", "fi-cas-formplugin", new Object[0]), SerializationUtils.toJsonString(baseAccountingInfo)));
			baseAccountingInfo = AccSysHelper.getBaseAccountingInfo(Long.valueOf(orgPks.get(0).toString()));
		} 
		Logger.info(String.format(ResManager.loadKDString("从会计账簿取：%s", "CashMgtInitSet_7", "fi-cas-formplugin", new Object[0]), SerializationUtils.toJsonString(baseAccountingInfo)));

		// 主业务币种
		if (customParams.get("standardcurrency") != null && Long.parseLong(customParams.get("standardcurrency").toString()) > 0) {
			this.getModel().setValue("standardcurrency", Long.valueOf(customParams.get("standardcurrency").toString()));
		} else if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
			// Reached when no positive currency was passed, for example standardcurrency "0"; the
			// looked-up baseCurrencyID is used whenever either lookup returned data.
			this.getModel().setValue("standardcurrency", baseAccountingInfo.get("baseCurrencyID"));
		}
		// 期间类型
		if (customParams.get("periodtype") != null && Long.parseLong(customParams.get("periodtype").toString()) > 0) {
			// Period type and start period have no fallback: without a positive parameter they
			// stay empty and must be picked before saving.
			this.getModel().setValue("periodtype", Long.valueOf(customParams.get("periodtype").toString()));
		}
		// 启用期间
		if (customParams.get("startperiod") != null && Long.parseLong(customParams.get("startperiod").toString()) > 0) {
			this.getModel().setValue("startperiod", Long.valueOf(customParams.get("startperiod").toString()));
		}
		// 默认汇率表
		if (customParams.get("exratetable") != null && Long.parseLong(customParams.get("exratetable").toString()) > 0) {
			this.getModel().setValue("exratetable", Long.valueOf(customParams.get("exratetable").toString()));
		} else if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
			// As with the currency, the rate table comes from the lookup only when no positive
			// exratetable was passed.
			this.getModel().setValue("exratetable", baseAccountingInfo.get("exchangeRateTableID"));
		}
		// 已有设置的主键
		if (customParams.get("id") != null && Long.parseLong(customParams.get("id").toString()) > 0) {
			// Only a positive id is written; otherwise the model keeps its own id.
			this.getModel().setValue("id", Long.valueOf(customParams.get("id").toString()));
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		final ChangeData[] changeData = e.getChangeSet();
		final Object newValue = changeData[0].getNewValue();
		final Object oldValue = changeData[0].getOldValue();
		// Only the first change row is compared; when both values are null the check does not
		// return, so a period type cleared while already empty still clears startperiod.
		if (newValue != null && newValue.equals(oldValue)) {
			return;
		}
		if ("periodtype".equals(name)) {
			// The start period picker only offers periods of the current type, so a type change
			// discards the old choice.
			this.getModel().setValue("startperiod", null);
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
		final AbstractOperate op = (AbstractOperate) e.getSource();
		// Fields are checked in a fixed order and only the first empty one is reported; setting
		// cancel stops the save.
		if ("saveinitset".equals(op.getOperateKey())) {
			if (this.getModel().getValue("standardcurrency") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("主业务币种不能为空。", "CashMgtInitSet_0", "fi-cas-formplugin", new Object[0]));
				e.cancel = true;
			} else if (this.getModel().getValue("exratetable") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("汇率表不能为空。", "CashMgtInitSet_1", "fi-cas-formplugin", new Object[0]));
				e.cancel = true;
			} else if (this.getModel().getValue("periodtype") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("期间类型不能为空。", "CashMgtInitSet_2", "fi-cas-formplugin", new Object[0]));
				e.cancel = true;
			} else if (this.getModel().getValue("startperiod") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("启用期间不能为空。", "CashMgtInitSet_3", "fi-cas-formplugin", new Object[0]));
				e.cancel = true;
			}
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("saveinitset".equals(e.getOperateKey())) {
			if (e.getOperationResult().isSuccess()) {
				this.getView().showSuccessNotification(ResManager.loadKDString("初始化设置成功。", "CashMgtInitSet_4", "fi-cas-formplugin", new Object[0]));
				// The org and flag are returned to the parent and the form closes only when
				// isOpenInitForm is set; otherwise it stays open after the success message.
				if (this.getModel().getDataEntity().getBoolean("isOpenInitForm")) {
					final Map<String, Object> resultMap = new HashMap();
					final IDataModel model =  this.getModel();
					resultMap.put("org", model.getValue("org"));
					resultMap.put("isopeninitform", model.getValue("isopeninitform"));
					this.getView().returnDataToParent(resultMap);
					this.getView().close();
				}
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("初始化设置失败，请重新维护数据。", "CashMgtInitSet_5", "fi-cas-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void click(final EventObject evt) {
		final String key = ((Control) evt.getSource()).getKey();
		// The key is lowercased with an English locale so a differently cased control key still
		// matches syndata.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "syndata": {
			this.setCurrencyAndExRate();
			break;
		}
		}
	}

	/**
	 * Unlike afterCreateNewData, this ignores the custom currency and rate table parameters and
	 * overwrites both fields with the looked-up values whenever a lookup returned anything.
	 */
	private void setCurrencyAndExRate() {
		// 从会计账簿取本位币
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final List orgPks = (List) customParams.get("org");
		// Without an "org" parameter there is nothing to sync from, and the user is told to fill
		// the fields manually.
		Map<String, Long> baseAccountingInfo = orgPks == null ? new HashMap<>() : this.getBookInfoByAccSys(Long.parseLong(orgPks.get(0).toString()));
		if (orgPks != null && baseAccountingInfo.size() < 1) {
			Logger.info(String.format(ResManager.loadKDString("同步从基础数据取：%s", "CashMgtInitSet_6_1", "fi-cas-formplugin", new Object[0]), SerializationUtils.toJsonString(baseAccountingInfo)));
			// 从基础数据取
			baseAccountingInfo = AccSysHelper.getBaseAccountingInfo(Long.valueOf(orgPks.get(0).toString()));
		}
		Logger.info(String.format(ResManager.loadKDString("同步从会计账簿取：%s", "CashMgtInitSet_7_1", "fi-cas-formplugin", new Object[0]), SerializationUtils.toJsonString(baseAccountingInfo)));
		// isNull stays true only when no lookup produced data, which triggers the manual-entry tip
		// below.
		boolean isNull = true;
		// 主业务币种
		if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
			this.getModel().setValue("standardcurrency", baseAccountingInfo.get("baseCurrencyID"));
			isNull = false;
		}
		// 汇率表
		if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
			this.getModel().setValue("exratetable", baseAccountingInfo.get("exchangeRateTableID"));
			isNull = false;
		}
        if(isNull) {
        	this.getView().showTipNotification(ResManager.loadKDString("会计账簿、核算组织本位币未设置业务主币种和汇率表，无法自动同步，请手工填写。",
					"CashMgtInitSet_8", "fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads the organisation's base-type book (accounttype "1") with queryOne and maps its
	 * currency and rate table ids under baseCurrencyID and exchangeRateTableID; when no book
	 * exists the map is empty, which both callers treat as the signal to fall back to base data.
	 */
	public Map<String, Long> getBookInfoByAccSys(final long accorg) {
		final QFilter orgFilter = new QFilter("org.id", "=", accorg);
		// 过滤账簿类型为基准账簿.指定该方法只取基准账簿的的信息
		final QFilter bookTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
		final DynamicObject accountBooksInfo = QueryServiceHelper.queryOne("gl_accountbook", this.selectFields,
				new QFilter[] { bookTypeFilter, orgFilter });
		final Map<String, Long> map = new HashMap<>();
		if (!CasHelper.isEmpty(accountBooksInfo)) {
			map.put("baseCurrencyID", accountBooksInfo.getLong("baseCurrencyID"));
			map.put("exchangeRateTableID", accountBooksInfo.getLong("exratetable"));
		}
		return map;
	}
}
