/*
 * Edits a currency's denomination setup. Changing the face value or the unit rebuilds the
 * denomination text from both. Save is cancelled when no currency is chosen or when another
 * cas_currencyfacevalue record already uses the same currency. A bill that has been saved before
 * is left out of that comparison by its id.
 */
package kd.fi.cas.formplugin.cashcount;

import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币种面额编辑插件
 */
public class CurrencyFaceValueEditPlugin extends AbstractBillPlugIn {

	public static final String ENTRYENTITY = "entryentity";
	public static final String DENOMINATION_SINGLE = "denomination";
	public static final String DENOMINATION_ALLENABLED = "enableddenomination";
	public static final String IF_ENABLE = "usestatus";
	public static final String SAVE_OPERATE = "save";
	public static final String CURRENCY = "currency";
	public static final String UNIT = "unit";
	public static final String FACEVALUE = "facevalue";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		ChangeData[] datas = e.getChangeSet();
		// Only facevalue and unit trigger a refresh; changes to other fields are ignored.
		switch (fieldKey) {
			case FACEVALUE:
			case UNIT:
				//修改面额或单位后，要重新计算面额
				refreshDenomination(fieldKey,datas);
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// 保存前判断币种是否已存在
		Long pkId = (Long)this.getView().getModel().getDataEntity().getPkValue();
		// A new bill has pk null or 0, so every record is compared; a saved bill leaves itself out
		// so re-saving does not clash with its own currency.
		QFilter[] qFilters = null == pkId || pkId == 0 ? null : new QFilter[]{new QFilter("id", "!=", pkId)};

		DynamicObject[] faceValueRecords = BusinessDataServiceHelper.load("cas_currencyfacevalue", "id,currency", qFilters);
		DynamicObject currency = (DynamicObject) this.getModel().getValue(CURRENCY);
		FormOperate operate = (FormOperate) args.getSource();
		// Only the save operation is checked; other operations pass through.
		if (StringUtils.equals(operate.getOperateKey(), SAVE_OPERATE)) {

			if (faceValueRecords != null) {
				// A missing currency cancels the save without a message.
				if (currency == null) {
					args.setCancel(true);
					return;
				}

				long currencyId = (Long) currency.getPkValue();
				DynamicObject tempCurrency = null;
				for (DynamicObject x : faceValueRecords) {
					tempCurrency = x.getDynamicObject(CURRENCY);
					// Currency ids are compared as longs, e.g. if another record already holds
					// currency 7, saving currency 7 is cancelled with "币种已存在。".
					if (currencyId == (Long) tempCurrency.getPkValue()) {
						args.setCancel(true);
						this.getView().showErrorNotification(ResManager.loadKDString("币种已存在。","CurrencyFaceValueEditPlugin_0", "fi-cas-formplugin"));
						return;
					}
				}
			}
		}
	}

	/**
	 * 刷新面额
	 * @param fieldKey
	 * @param datas
	 */
	private void refreshDenomination(String fieldKey ,ChangeData[] datas) {

		String facevalue = null;
		String unit = null;
		// The changed field's value is read from the first change entry and the other field's
		// value from the model.
		if (FACEVALUE.equals(fieldKey)) {
			// Joins face value and unit into the denomination text, e.g. "100" and "yuan" give
			// "100yuan"; while either is empty the denomination is left as it is.
			facevalue = Objects.toString(datas[0].getNewValue(), null);
			unit = Objects.toString(this.getModel().getValue(UNIT), null);
		} else if (UNIT.equals(fieldKey)) {
			unit = Objects.toString(datas[0].getNewValue(), null);
			facevalue = Objects.toString(this.getModel().getValue(FACEVALUE), null);
		}
		if (StringUtils.isNotEmpty(unit) && StringUtils.isNotEmpty(facevalue)) {
			this.getModel().setValue(DENOMINATION_SINGLE, String.format("%s%s",facevalue,unit));
		}
	}

}
