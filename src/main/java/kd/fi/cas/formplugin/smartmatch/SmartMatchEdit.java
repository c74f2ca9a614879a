/*
 * Drives the edit form for smart-match rules. The flow direction limits which business types can
 * be picked, and the business type then limits the business-date choices and the bill entity whose
 * fields the condition editor offers. Clicks open the match-plan and condition dialogs, and their
 * close callbacks write the returned JSON into hidden _TAG fields and a description of at most
 * 1024 characters into the visible fields. The page cache carries state between calls: fillFields
 * must store the field tree under the clicked control's key, together with the accumulated
 * non-field set, before showConditionForm reads them. Function types are also cached there.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

/**
 * Form plugin behind the smart-match rule header, its rule entry "entryentity" and its
 * organization entry "org_entry".
 */
public class SmartMatchEdit extends AbstractBasePlugIn {
	/**
	 * Action id given to the match-plan dialog's close callback; closedCallBack compares against
	 * it to route the returned plan to the current rule row.
	 */
	private static final String CALLBACK_MATCH_PLAN = "back_matchplan";
	/**
	 * Page-cache key for a JSON set of field names that fillFields merges across calls and that
	 * showConditionForm hands to the condition dialog.
	 */
	private static final String NON_FIELDS = "non_fields";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Three of these keys are rule-entry columns and "bizcondition" is a header field; each
		// key has its own branch in click.
		this.addClickListeners(new String[] { "e_matchplan", "e_detailcondition", "e_bizcondition", "bizcondition"});
		// The organization F7 listener is attached once, while listeners are being registered, and
		// then runs on every open of the selector.
		fillOrgF7();
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryKey = e.getEntryProp().getName();
		// Only the rule entry gets this default; rows added to "org_entry" are left unchanged.
		if ("entryentity".equals(entryKey)) {
			String bizType = (String) this.getModel().getValue("biztype");
			// For transfer-up and transfer-down business types, new rule rows default to matching
			// by entry.
			boolean flag = MatchBizTypeEnum.TRANSUP.getValue().equals(bizType) || MatchBizTypeEnum.TRANSDOWN.getValue().equals(bizType);
			if (flag) {
				Arrays.stream(e.getRowDataEntities()).forEach(rowEntity -> {
					rowEntity.getDataEntity().set("e_matchbyentry", true);
				});
				// The flag was written straight onto the row entities rather than through the
				// model, so the grid is refreshed to show it.
				this.getView().updateView("entryentity");
			}
		}
	}
	
	/**
	 * 填充组织F7，排除其他行已选择的组织
	 */
	private void fillOrgF7() {
		BasedataEdit uOrgF7 = this.getControl("u_org");
		uOrgF7.addBeforeF7SelectListener(evt -> {
			ListShowParameter showParameter =  (ListShowParameter) evt.getFormShowParameter();
			// The selectable range is limited to organizations the current user is authorized for,
			// looked up by user id, this form's number and a fixed identifier.
			List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), "cas_smartmatch", "47156aff000000ac");
			showParameter.setCustomParam("range", orgList);
			
			DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
			// The row being edited is skipped below, so the organization it already holds stays
			// selectable.
			int row = evt.getRow();
			if(EmptyUtil.isNoEmpty(uEntryDOC)) {
				List<Long> yetChooseIdList = new ArrayList<>(10);
				for(int i = 0; i < uEntryDOC.size(); i++) {
					DynamicObject uEntryDO = uEntryDOC.get(i);
					// Rows with no organization chosen add nothing to the exclusion list.
					if(i != row && EmptyUtil.isNoEmpty(uEntryDO) && EmptyUtil.isNoEmpty(uEntryDO.getDynamicObject("u_org"))) {
						yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
					}
				}
				// Example: authorized orgs {1,2,3}, row 0 holds org 1 and the user edits row 1, so
				// the filter is id in (1,2,3) and not in (1), which leaves 2 and 3.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",orgList).and(new QFilter("id", "not in", yetChooseIdList)));
			}else {
				// With no organization rows, only the authorization range applies.
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",orgList));
			}
		});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		IDataModel model = this.getModel();
		// Read once here; both condition branches check it, and the match-plan dialog receives it
		// as a parameter.
		Object biztype = model.getValue("biztype");
		switch (key) {
		case "e_matchplan": // 匹配方案
			// The dialog acts on the rule row that currently has focus.
			int index = model.getEntryCurrentRowIndex("entryentity");
			// The plan JSON already saved on the row is passed in so the dialog reopens with it;
			// rows with no plan omit the parameter.
			Object value = model.getValue("e_matchplan_real_TAG", index);
			Object matchByEntry = model.getValue("e_matchbyentry", index);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cas_matchplan");
			showParameter.setCustomParam("biztype", biztype);
			showParameter.setCustomParam("direction", model.getValue("direction"));
			if(value != null) {
				showParameter.setCustomParam("matchplanInfo", value);
			}
			showParameter.setCustomParam("matchByEntry", matchByEntry);
			showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MATCH_PLAN));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
			break;
		case "bizcondition":
			String fieldKey = "range_bizcondition_real";
			// The bill entity comes from the business type, so without one no field tree can be
			// built.
			if(EmptyUtil.isEmpty(biztype)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择匹配业务单据。", "SmartMatchEdit_4",
						"fi-cas-formplugin", new Object[0]));
				return;
			}
			// Maps the business type to the bill entity whose fields the range condition may use.
			AutoMatchBillTypeEnum billTypeEnum = AutoMatchBillTypeEnum.getByType((String) biztype);
			String entity = billTypeEnum.getBillEntity();
			showCondition(key, model, entity, fieldKey);
			break;
		case "e_detailcondition": // 银行流水筛选范围
			fieldKey = "detailcondition_real";
			// The bank-transaction entity is fixed and does not depend on the business type.
			entity = "bei_transdetail_cas";
			showCondition(key, model, entity, fieldKey);
			break;
		case "e_bizcondition": // 业务单据筛选范围
			fieldKey = "bizcondition_real";
			if(EmptyUtil.isEmpty(biztype)) {
				getView().showTipNotification(ResManager.loadKDString("请先选择匹配业务单据。", "SmartMatchEdit_4",
						"fi-cas-formplugin", new Object[0]));
				return;
			}
			billTypeEnum = AutoMatchBillTypeEnum.getByType((String) biztype);
			entity = billTypeEnum.getBillEntity();
			showCondition(key, model, entity, fieldKey);
			break;
		}
	}

	/**
	 * The clicked control key doubles as the page-cache key for the field tree, and fieldKey
	 * becomes both the callback action id and the prefix of the hidden _TAG field.
	 */
	private void showCondition(String key, IDataModel model, String entity, String fieldKey) {
		// Only header fields are read, which matches the "onlyheadfield" parameter passed to the
		// dialog.
		this.fillFields(key, ExpressionType.Condition, Boolean.FALSE, null, EntityMetadataCache.getDataEntityType(entity));
		int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
		this.showConditionForm(entryCurrentRowIndex, fieldKey, this.getPageCache().get(key), entity);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		if(CALLBACK_MATCH_PLAN.equals(actionId)) {
			// With no return data, the row keeps its current plan.
			if(returnData != null) {
				IDataModel model = this.getModel();
				int index = model.getEntryCurrentRowIndex("entryentity");
				Map<String, Object> data = (Map<String, Object>) returnData;
				String matchPlanInfo = (String) data.get("matchplanInfo");
				String displayInfo = (String) data.get("displayInfo");
				// The visible text is capped at 1024 characters while the full plan goes to the
				// hidden field; for example, a 1500-character description keeps its first 1024.
				if(displayInfo.length() > 1024) {
					model.setValue("e_matchplan", displayInfo.substring(0, 1024), index);
				}else {
					model.setValue("e_matchplan", displayInfo, index);
				}
				model.setValue("e_matchplan_real_TAG", matchPlanInfo, index);
			}
		}else if("detailcondition_real".equals(actionId) || "bizcondition_real".equals(actionId)) {
				receiveExpressionSet(e, "entryentity", actionId);
		}else if("range_bizcondition_real".equals(actionId)) {
			receiveExpressionSet(e, actionId);
		}
	}
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		Control source = (Control) e.getSource();
		String key = source.getKey();
		// Business-type choices depend on the flow direction, so picking a type before a direction
		// is cancelled and the control is redrawn from the model value.
		if ("biztype".equals(key)) {
			String direction = (String) this.getModel().getValue("direction");
			if (EmptyUtil.isEmpty(direction)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请先选择流水方向。", "SmartMatchEdit_3",
						"fi-cas-formplugin", new Object[0]));
				e.setCancel(true);
				this.getView().updateView(key);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change is read, and its row index addresses the entry fields handled
		// below.
		Object newValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
		case "biztype":
			// 清除业务明细
			this.getModel().deleteEntryData("entryentity");
			this.getModel().createNewEntryRow("entryentity");
			// The date options for the new type are built before the default date field is
			// written.
			initBizDatePropComboValues();
			setBizDatePropDefaultValue();
			this.showTips();
			break;
		case "direction":
			// 清除业务明细
			this.getModel().deleteEntryData("entryentity");
			this.getModel().createNewEntryRow("entryentity");
			// A new direction changes which business types are allowed, so the type list is
			// rebuilt and the rule rows are reset.
			this.initBizTypeComboValues();
			this.showTips();
			break;
		case "e_detailcondition":
			// Emptying the description also drops the hidden condition and its JSON, so the dialog
			// will not reopen a stale expression.
			if (CasHelper.isEmpty(newValue) || "".equals(newValue)) {
				this.getModel().setValue("detailcondition_real", null, rowIndex);
				this.getModel().setValue("detailcondition_real_TAG", null, rowIndex);
			}
			break;
		case "e_bizcondition":
			if (CasHelper.isEmpty(newValue) || "".equals(newValue)) {
				this.getModel().setValue("bizcondition_real", null, rowIndex);
				this.getModel().setValue("bizcondition_real_TAG", null, rowIndex);
			}
			break;
		case "e_matchbyentry":
			// The match plan depends on the match-by-entry flag that is passed to its dialog, so
			// toggling the flag clears the plan on that row.
			this.getModel().setValue("e_matchplan", null, rowIndex);// 匹配方案
			this.getModel().setValue("e_matchplan_real", null, rowIndex);// 匹配方案
			this.getModel().setValue("e_matchplan_real_tag", null, rowIndex);// 匹配方案
			break;
		case "bizcondition":
			if (CasHelper.isEmpty(newValue) || "".equals(newValue)) {
				this.getModel().setValue("range_bizcondition_real", null, rowIndex);
				this.getModel().setValue("range_bizcondition_real_TAG", null, rowIndex);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
		// In edit mode, number, direction and business type are locked because the saved rules
		// depend on them.
		if(OperationStatus.EDIT.equals(opStatus)) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] {"number","direction", "biztype"});
		}
		
		// The combo lists are set on the controls rather than stored in the data, so they are
		// rebuilt on every bind.
		this.initBizTypeComboValues();
		this.initBizDatePropComboValues();
		this.showTips();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// New records get the default date field; it stays unset when no business type is chosen.
		this.setBizDatePropDefaultValue();
	}

	private void showTips() {
		String direction = (String) this.getModel().getValue("direction");
		String bizType = (String) this.getModel().getValue("biztype");
		if (EmptyUtil.isEmpty(direction) || EmptyUtil.isEmpty(bizType)) {
			this.getView().setVisible(false, new String[] { "flex_rectips", "flex_paytips" });
		}
		// Tips appear only for the cross pairings: receipt direction with the payment bill type,
		// and payment direction with the receipt bill type.
		this.getView().setVisible("rec".equals(direction) && AutoMatchBillTypeEnum.PAYBILL.getBizType().equals(bizType),
				new String[] { "flex_rectips" });
		this.getView().setVisible("pay".equals(direction) && AutoMatchBillTypeEnum.RECBILL.getBizType().equals(bizType),
				new String[] { "flex_paytips" });
	}
	
	/**
	 * 初始化业务日期字段选择列表
	 */
	private void initBizDatePropComboValues() {
		String bizType = (String) this.getModel().getValue("biztype");
		// With no business type, the date list is emptied.
		if(EmptyUtil.isEmpty(bizType)) {
			ComboEdit bizDateProp = this.getControl("bizdateprop");
			bizDateProp.setComboItems(null);
			return;
		}
		AutoMatchBillTypeEnum bizTypeEnum = AutoMatchBillTypeEnum.getByType(bizType);
		String billEntity = bizTypeEnum.getBillEntity();
		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(billEntity);
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		List<FilterField> transFields = entityTypeUtil.getFilterFields(transEntityType);
		List<ComboItem> comboItems = new ArrayList<>();
		// Only directly held date-time fields qualify; fields that reference another entity are
		// skipped.
		for(FilterField transField : transFields) {
			if(EmptyUtil.isEmpty(transField.getRefEntityId())) {
				IDataEntityProperty fieldProp = transField.getFieldProp();
				if(fieldProp instanceof DateTimeProp) {
					ComboItem comboItem = new ComboItem(new LocaleString(transField.getFullFieldCaption()), transField.getFullFieldName());
					comboItems.add(comboItem);
				}
			}
		}
		ComboEdit bizDateProp = this.getControl("bizdateprop");
		bizDateProp.setComboItems(comboItems);
		// The entry-level date field gets options only for agent-pay bills, and it is required
		// only for them.
		if(AutoMatchBillTypeEnum.AGENTPAYBILL == bizTypeEnum) {
			ComboEdit entryBizDateProp = this.getControl("entrybizdateprop");
			entryBizDateProp.setComboItems(comboItems);
		}
		FieldEdit fieldEdit = this.getView().getControl("entrybizdateprop");
		fieldEdit.setMustInput(AutoMatchBillTypeEnum.AGENTPAYBILL == bizTypeEnum ? true : false);
	}
	
	private void setBizDatePropDefaultValue() {
		String bizType = (String) this.getModel().getValue("biztype");
		if(EmptyUtil.isEmpty(bizType))
			return;
		// The earlier dirty flag is restored afterwards, so writing defaults alone does not leave
		// an untouched form marked as changed.
		boolean isChanged = this.getModel().getDataChanged();
		AutoMatchBillTypeEnum bizTypeEnum = AutoMatchBillTypeEnum.getByType(bizType);
		this.getModel().setValue("bizdateprop", bizTypeEnum.getDefaultDateProp());
		if(AutoMatchBillTypeEnum.AGENTPAYBILL == bizTypeEnum) {
			this.getModel().setValue("entrybizdateprop", bizTypeEnum.getDefaultDateProp());
		}else {
			this.getModel().setValue("entrybizdateprop", null);
		}
		if(!isChanged) {
			this.getModel().setDataChanged(false);
		}
	}
	
	/**
	 * 初始化业务类型选择列表
	 */
	private void initBizTypeComboValues() {
		String direction = (String) this.getModel().getValue("direction");
		List<ComboItem> comboItems = new ArrayList<>();
		// The order of these calls sets the order of the options; directions other than "rec" and
		// "pay" leave the list empty.
		if ("rec".equals(direction)) {
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.REC);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.TRANSUP);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.PAY);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.EXCHANGE);
		} else if ("pay".equals(direction)) {
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.PAY);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.AGENTPAY);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.TRANSDOWN);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.REC);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.TRANSHANDLE);
			this.addBizTypeCombo(comboItems, MatchBizTypeEnum.EXCHANGE);
		}
		
		ComboEdit bizTypeField = this.getControl("biztype");
		bizTypeField.setComboItems(comboItems);
	}

	private void addBizTypeCombo(List<ComboItem> comboItems, MatchBizTypeEnum bizTypeEnum) {
		ComboItem comboItem = new ComboItem(new LocaleString(bizTypeEnum.getName()),
				bizTypeEnum.getValue());
		comboItems.add(comboItem);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only form operations are checked, and of those only "save".
		if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String opKey = oper.getOperateKey();
            if (StringUtils.equals(opKey, "save")) {
            	DynamicObjectCollection entities = this.getModel().getEntryEntity("entryentity");
				// An empty rule entry cancels the save.
				if (CollectionUtils.isEmpty(entities)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写匹配规则。", "SmartMatchEdit_1",
							"fi-cas-formplugin", new Object[0]));
					args.setCancel(true);
				}
				// The first row with a blank rule name or an empty plan cancels the save with one
				// message; a name made only of whitespace counts as blank.
				for (DynamicObject entity : entities) {
					String ruleName = entity.getString("e_rulesname");
					String plan = entity.getString("e_matchplan");
					if (StringUtils.isBlank(ruleName) || StringUtils.isEmpty(plan)) {
						this.getView().showTipNotification(ResManager.loadKDString("规则项名称或匹配方案不能为空。", "SmartMatchEdit_2",
								"fi-cas-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
            }
        }
	}
	
	/**
	 * 填充字段到缓存，便于条件编辑读取。
	 * 
	 * @param readChildEntity 是否读取分录字段
	 */
	private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls, MainEntityType srcMainET) {
		// With no entity type, an empty string is cached so the condition dialog receives no field
		// tree.
		if (srcMainET == null) {
			this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            // 缓存JSON字符串
            this.getPageCache().put(key, toJson);
            
            // Non-fields from earlier calls are kept and merged, so the set grows as more entities
            // are opened on this page.
            String nonFdStr = this.getPageCache().get(NON_FIELDS);
            if(nonFdStr != null) {
            	Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
            	nonSet.addAll(result.getNonFields());
            	this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
            }else {
            	this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
	}
	
	private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes, String entity) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cas_condition");
		// The condition already saved in the hidden _TAG field is passed in to prefill the editor.
		String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entity);
		showParameter.getCustomParams().put("onlyheadfield", Boolean.TRUE.toString());
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCustomParam(NON_FIELDS, this.getPageCache().get(NON_FIELDS));
		
		// Function types are serialized once per page and reused on later opens.
		String funcsXML = this.getPageCache().get("functiontypes");
		if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
		
		showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The source field key serves as the action id, so closedCallBack can send the result back
        // to the matching field.
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
	}

	private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey) {
		if (closedCallBackEvent.getReturnData() != null) {
			// Any field other than "detailcondition_real" is described by "e_bizcondition".
			String descFldKey = "detailcondition_real".equals(expressionFldKey) ? "e_detailcondition" : "e_bizcondition";
			String expressionJson = (String) closedCallBackEvent.getReturnData();
			int row = this.getModel().getEntryCurrentRowIndex(entityKey);
			// A blank result empties only the description; propertyChanged treats an empty
			// description as the signal to clear the hidden fields.
			if (StringUtils.isBlank(expressionJson)) {
				this.getModel().setValue(descFldKey, "", row);
			} else {
				setExpressionValue(expressionFldKey, descFldKey, expressionJson, row);
			}
		}
	}

	private void setExpressionValue(String expressionFldKey, String descFldKey, String expressionJson, int row) {
		// The JSON is parsed only to read its translated text; the hidden field stores the JSON
		// unchanged.
		CRCondition filterObj = SerializationUtils.fromJsonString(expressionJson, CRCondition.class);
		this.getModel().setValue(expressionFldKey + "_TAG", expressionJson, row);
		String desp = "";
		// A translation made only of whitespace leaves the description empty.
		if(StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
			desp = filterObj.getExprTran();
		}
		if(desp.length() > 1024) {
			desp = desp.substring(0, 1024);
		}
		this.getModel().setValue(descFldKey, desp, row);
	}
	
	private void receiveExpressionSet(ClosedCallBackEvent e, String expressionFldKey) {
		if (e.getReturnData() != null) {
			String descFldKey = "bizcondition";
			String expressionJson = (String) e.getReturnData();
			if (StringUtils.isBlank(expressionJson)) {
				this.getModel().setValue(descFldKey, "");
			} else {
				// Row -1 is used because the header field belongs to no entry row.
				setExpressionValue(expressionFldKey, descFldKey, expressionJson, -1);
			}
		}
	}
}
