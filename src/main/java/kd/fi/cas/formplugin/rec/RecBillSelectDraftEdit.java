/*
 * Lets the user pick draft bills for one or more receipt bills and hands the choice back to the
 * form that opened it. The opener passes recBillId as a single id or a JSON array of ids, and
 * afterCreateNewData sums those bills' actrecamt into casrecamounttotal. The draftbill selector is
 * filtered against that amount, and each change to draftbill recomputes totalamount from the
 * chosen drafts' availableamount. On confirmop, draftValidate must pass before the operation runs.
 * A successful result returns recBillId and the draft id list to the parent, then closes the view.
 */
package kd.fi.cas.formplugin.rec;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillSelectDraftEdit extends AbstractFormPlugin{
	
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The selector filter is set up here, so recBillIdList and selectedDraftIds are captured
		// once at registration and reused every time the selector opens.
		initDraftBillF7();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		
		switch(operateKey) {
		case "confirmop":
			// Setting cancel stops confirmop when the amount or draft-state check fails.
			if(!draftValidate()) {
				args.setCancel(true);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		
		String operateKey = e.getOperateKey();
		
		switch(operateKey) {
		case "confirmop":
			if(e.getOperationResult().isSuccess()) {
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				// recBillId is handed back exactly as received, whether a single value or a JSON
				// array.
				Object recBillId = customParams.get("recBillId");
				
				DynamicObjectCollection draftBillColl = (DynamicObjectCollection) getModel().getValue("draftbill");
				// Each row of the draftbill multi-select field holds its draft under fbasedataid,
				// and only that id is collected.
				List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
				
				Map<String, Object> returnData = new HashMap<>();
				returnData.put("recBillId", recBillId);
				returnData.put("draftBillIdList", draftBillIdList);
				
				getView().returnDataToParent(returnData);
				getView().close();
			}
		}
	}
	
	/**
	 * Loads the selected drafts as cdm_payandrecdraft_f7 and checks two rules in order, showing
	 * one error and returning false at the first failure: the availableamount sum must equal
	 * casrecamounttotal, and no draft may have isendorsepay set.
	 */
	private boolean draftValidate() {
		BigDecimal recAmount = (BigDecimal) getModel().getValue("casrecamounttotal");
		DynamicObjectCollection draftBillColl = (DynamicObjectCollection) getModel().getValue("draftbill");
		List<Object> draftBillIdList = draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
		DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
		BigDecimal billAmount = Arrays.stream(draftDataArr).map(i -> i.getBigDecimal("availableamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		// compareTo ignores scale, so 500 and 500.00 match; with a receipt total of 500, drafts of
		// 200 and 300 pass, while 200 and 250 (450) fail.
		if(recAmount.compareTo(billAmount) != 0) {
			getView().showErrorNotification(ResManager.loadKDString("确认收款的票面金额合计金额必须与收款处理合计金额相等。", "RecBillSelectDraftEdit_0_3", "fi-cas-formplugin", new Object[0]));
			return false;
		}
		for (DynamicObject dt : draftDataArr) {
			boolean isendorsepay = dt.getBoolean("isendorsepay");
			if(isendorsepay) {
				getView().showErrorNotification(ResManager.loadKDString("票据已被引用，不能进行操作", "RecBillSelectDraftEdit_1", "fi-cas-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the receipt bill id list and the already-chosen draft ids, then registers a listener
	 * that narrows the draftbill selector each time it opens.
	 */
	private void initDraftBillF7() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		List<Long> recBillIdList = new ArrayList(16);
		Object recBillId = formShowParameter.getCustomParam("recBillId");
		if (recBillId != null) {
            if (recBillId instanceof JSONArray) {
				JSONArray recBillIdJsonArr = (JSONArray)recBillId;
				if (null != recBillIdJsonArr) {
					for (Object ob : recBillIdJsonArr) {
						// Each array element or the single value is parsed through its string
						// form, so a non-numeric value makes Long.parseLong throw
						// NumberFormatException.
						recBillIdList.add(Long.parseLong(ob.toString()));
					}
				}
			} else {
				recBillIdList.add(Long.parseLong(recBillId.toString()));
			}
		}
		List<Long> selectedDraftIds = new ArrayList<>();
		Object draftBillColl = this.getModel().getValue("draftbill");
		if (null != draftBillColl) {
			DynamicObjectCollection colls = (DynamicObjectCollection)draftBillColl;
			for(DynamicObject row : colls) {
				selectedDraftIds.add(((DynamicObject)row.get("fbasedataid")).getLong("id"));
			}
		}
		BasedataEdit draftBillEdit = this.getControl("draftbill");
		draftBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int recBillIdCount = recBillIdList.size();
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// 构建基础过滤条件
			QFilter qFilter = RecDraftHelper.getDraftFilter(recBillIdList.get(0), selectedDraftIds, null);
			BigDecimal recAmount = (BigDecimal) getModel().getValue("casrecamounttotal");
			//收款金额大于0时，可用金额小于等于收款金额
			if (EmptyUtil.isNoEmpty(recAmount) && BigDecimal.ZERO.compareTo(recAmount) < 0){
				// 可用金额小于等于收款金额
				qFilter.and(new QFilter("availableamount", "<=", recAmount));
			}
            showParameter.setCustomParam("source", "rec");
			// 存在多笔收款单时，不允许多选票据
			showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
			// Multi-select is on with zero or one receipt bill and off with two or more, so
			// several receipt bills allow picking just one draft.
			boolean isSingleRec = recBillIdCount <= 1;
			showParameter.setMultiSelect(isSingleRec);
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		});
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String key = e.getProperty().getName();
		switch(key) {
		case "draftbill":
			Object draftBillColl = this.getModel().getValue("draftbill");
			if(null != draftBillColl) {
				DynamicObjectCollection colls = (DynamicObjectCollection)draftBillColl;
				// Rows with an empty fbasedataid are skipped and duplicate ids collapse in the set
				// before availableamount is summed from cdm_draftbillf7; no matching drafts gives
				// a total of zero.
				Set<Long> draftBillIdSet = colls.stream().filter(e1 -> null != e1.getDynamicObject("fbasedataid"))
						.map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
				DynamicObjectCollection draftColl = QueryServiceHelper.query("cdm_draftbillf7", "id,availableamount", new QFilter[] {new QFilter("id","in",draftBillIdSet)});
				BigDecimal draftAmountTotal = draftColl.stream().map(o -> o.getBigDecimal("availableamount"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				getModel().setValue("totalamount", draftAmountTotal);
			} else {
				getModel().setValue("totalamount", BigDecimal.ZERO);
			}
			break;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Set<Long> recBillIdSet = new HashSet(16);
		Object recBillId = formShowParameter.getCustomParam("recBillId");
		if (recBillId != null) {
            if (recBillId instanceof JSONArray) {
				JSONArray recBillIdJsonArr = (JSONArray)recBillId;
				if (null != recBillIdJsonArr) {
					for (Object ob : recBillIdJsonArr) {
						recBillIdSet.add(Long.parseLong(ob.toString()));
					}
				}
			} else {
				recBillIdSet.add(Long.parseLong(recBillId.toString()));
			}
			if (recBillIdSet.size() > 0) {
            	DynamicObjectCollection casRecBills = QueryServiceHelper.query("cas_recbill", "id,actrecamt", new QFilter[] {new QFilter("id", "in",recBillIdSet)});
            	// reduce without an identity yields an empty result when no bills match, so orElse
            	// makes the total zero; two bills with actrecamt 300 and 200 give 500.
            	BigDecimal casTotalAmount = casRecBills.stream().map(e2 -> e2.getBigDecimal("actrecamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				this.getModel().setValue("casrecamounttotal",casTotalAmount);
            }
		}
		// The label texts are set on every new data, whether or not recBillId was given.
		this.getModel().setValue("textfield1", ResManager.loadKDString("收款处理合计金额：", "RecBillSelectDraftEdit_2", "fi-cas-formplugin", new Object[0]));
		this.getModel().setValue("textfield11",  ResManager.loadKDString("票面合计金额：" , "RecBillSelectDraftEdit_3", "fi-cas-formplugin", new Object[0]));
	}
 
}
