/*
 * Drives the edit form of a rule that turns bank transaction records into bills. The business type
 * (biztype) picks which pair of fields each entry row shows: rec, recticket and electicket show
 * receiving type and payer type, and any other value shows payment type and payee type. Changing
 * biztype clears the hidden pair on the focused row. Clicking a row's filter description builds a
 * field tree into the page cache and opens the cas_condition editor as a modal dialog; the closed
 * callback writes the returned condition JSON and its text back to that row. Before save, the
 * entry rows are checked for unique rule names and required fields, and the save is cancelled if a
 * check fails.
 */
package kd.fi.cas.formplugin.recpayrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

/**
 * 流水自动生成单据规则单据插件
 *
 */
public class RecPayRuleEdit extends AbstractBasePlugIn implements ClickListener {

    /**
     * Page-cache key for a JSON set of fields that the expression editor must not offer.
     * fillFields merges new fields into this set, and showConditionForm passes it to the editor.
     */
    private static final String NON_FIELDS = "non_fields";

    public RecPayRuleEdit() {
        // Each plug-in fills its own mapFields with the labels loaded for the current request.
        mapFields.put("e_rulesname", ResManager.loadKDString("规则项名称", "RecPayRuleEdit_7", "fi-cas-formplugin", new Object[0]));
        mapFields.put("e_handlescheme", ResManager.loadKDString("处理方案", "RecPayRuleEdit_8", "fi-cas-formplugin", new Object[0]));
        mapFields.put("e_paymenttype", ResManager.loadKDString("付款类型", "RecPayRuleEdit_9", "fi-cas-formplugin", new Object[0]));
        mapFields.put("e_payeetype", ResManager.loadKDString("收款人类型", "RecPayRuleEdit_10", "fi-cas-formplugin", new Object[0]));

    }

    /**
     * 存储属性对应名称
     */
    private Map<String, String> mapFields = new HashMap<>(4);

    /**
     * Registers the click on the filter description field, which opens the condition editor. It
     * also installs the org picker filter, once per view.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("e_datafilterdesc");
        //设置业务单元F7过滤条件
        fillOrgF7();

    }

    /**
     * Restricts the org picker on org_entry rows to the orgs the current user is authorized for on
     * cas_recpayrule, and removes orgs already picked on other rows. The row being edited is
     * skipped, so its own org stays selectable. For example, if rows 0 and 1 hold orgs A and B,
     * editing row 1 offers the authorized set minus A.
     */
    private void fillOrgF7() {
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(evt -> {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cas_recpayrule",
                            "47156aff000000ac");
                    //业务单元权限过滤
                    showParameter.setCustomParam("range", orgList);

                    DynamicObjectCollection uEntryDOC = this.getModel().getEntryEntity("org_entry");
                    //当前正在编辑的行数
                    int row = evt.getRow();
                    if (EmptyUtil.isNoEmpty(uEntryDOC)) {
                        //取出已经选择的业务单元
                        List<Long> yetChooseIdList = new ArrayList<>(10);
                        for (int i = 0; i < uEntryDOC.size(); i++) {
                            DynamicObject uEntryDO = uEntryDOC.get(i);
                            if (i != row && EmptyUtil.isNoEmpty(uEntryDO) && EmptyUtil.isNoEmpty(uEntryDO.getDynamicObject("u_org"))) {
                                yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
                            }
                        }
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList).and(new QFilter("id", "not in", yetChooseIdList)));
                    } else {
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
                    }
                }
        );
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        switch (key) {
            case "e_datafilterdesc":
                //首先获取当前所处的分录
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                // The tree and the non-field set are rebuilt into the page cache on every click,
                // before showConditionForm reads them back from that cache.
                fillFields("e_datafilter", ExpressionType.Condition, false, null);
                this.showConditionForm(index, "e_datafilter", getPageCache().get("e_datafilter"));
                break;
            default:
                break;
        }
    }

    /**
     * 打开公式编辑页面
     *
     * @param rowIndex      当前分录行号
     * @param sourceCtrlKey 公式输入左边的字段，用于区分点击的是哪个编辑公式
     * @param fieldNodes    字段树的json字符串
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_condition");
        // The saved condition JSON is read from the row's _TAG field, so the editor reopens on the
        // stored expression.
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        //将表达式的json设置到公式编辑器中
        showParameter.getCustomParams().put("formula", conditionJson);
        // The entity number sent to the editor depends on biztype: recticket maps to
        // cdm_receivablebill, electicket to cdm_electronic_sign_deal, and any other value to
        // bei_transdetail_cas.
        String bizType = (String) this.getModel().getValue("biztype");
        String entity = "";
        if ("recticket".equals(bizType)) {
            entity = "cdm_receivablebill";
        } else if ("electicket".equals(bizType)) {
            entity = "cdm_electronic_sign_deal";
        } else {
            entity = "bei_transdetail_cas";
        }
        //将单据实体id传入公式编辑器
        showParameter.getCustomParams().put("entitynumber", entity);


        //设置字段树
        showParameter.getCustomParams().put("treenodes", fieldNodes);

        //表达式编辑器中不需要展示的字段
        showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS));

        //函数列表缓存在页面缓存中，首次使用时构造
        String funcsXML = this.getPageCache().get("functiontypes");
        // The serialized function list is built on the first opening and reused from the page
        // cache after that.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);


        //设置关闭后的回调事件
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 弹窗关闭回调事件
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the e_datafilter action is handled; results for any other action id are ignored.
        if ("e_datafilter".equals(e.getActionId())) {
            this.receiveExpressionSet(e, "entryentity", "e_datafilter", "e_datafilterdesc");
        }
    }

    /**
     * @param closedCallBackEvent
     * @param entityKey           - 分录的key
     * @param expressionFldKey    - 表达式字段的key
     * @param descFldKey          - 表达式文本字段的key
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        // Null return data leaves the row unchanged. A blank string clears the description, and
        // that change (propertyChanged) clears the condition and its _TAG too.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String conditionJson = (String) closedCallBackEvent.getReturnData();
        // The result is written to the entry's current row at the time the dialog closes.
        int row = this.getModel().getEntryCurrentRowIndex(entityKey);
        if (StringUtils.isBlank(conditionJson)) {
            //未返回CRCondition时清除描述
            this.getModel().setValue(descFldKey, "", row);
        } else {
            //点击保存按钮返回CRCondition
            CRCondition filterObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            //保存CRCondition json字符串到_TAG后缀的字段
            this.getModel().setValue(expressionFldKey + "_TAG", conditionJson, row);
            String desp = "";
            // Trimming only decides whether text exists; blank or whitespace-only text leaves the
            // description empty, and non-blank text is stored untrimmed.
            if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                desp = filterObj.getExprTran();
            }
            // The description is cut to its first 1024 characters. For example, a 1500-character
            // text keeps characters 0 through 1023.
            if (desp.length() > 1024) {
                desp = desp.substring(0, 1024);
            }

            //保存描述信息
            this.getModel().setValue("e_datafilterdesc", desp, row);
        }
    }

    /**
     * 生成表达式编辑器的字段树并存入页面缓存
     *
     * @param exprType
     * @param includeEntryField
     */
    private void fillFields(String key, ExpressionType exprType, boolean includeEntryField, Class<?> type) {
        // The tree is built from bei_transdetail_cas metadata and stored in the page cache under
        // key. If that metadata is missing, an empty string is cached in place of a tree.
        MainEntityType srcMainET = this.readSrcMainET();
        if (srcMainET == null) {
            //实体不存在时缓存空字段树
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(includeEntryField);
            option.setExprType(exprType);
            option.setFieldType(type);

            //生成树节点
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

            //构建树
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());

            //将表达式树转成json字符串存入页面缓存
            this.getPageCache().put(key, SerializationUtils.toJsonString(tree));

            //设置非表达式
            String nonFdStr = this.getPageCache().get(NON_FIELDS);
            // Non-fields accumulate across calls: an existing cached set is merged with this
            // tree's non-fields rather than replaced.
            if (nonFdStr != null) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
            } else {
                getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }

    }


    private MainEntityType readSrcMainET() {
        return EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new rule starts with the receipt-side fields shown. An edited rule locks number and
        // biztype, and switches to the receipt-side fields only for rec, recticket and electicket;
        // otherwise the visibility is left as bound.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();

        if (opStatus == OperationStatus.ADDNEW) {
            this.setVisibleStatus();
        }
        if (opStatus == OperationStatus.EDIT) {
            this.getView().setEnable(false, new String[]{"number"});
            this.getView().setEnable(false, new String[]{"biztype"});
            String biztype = getModel().getValue("biztype").toString();
            if (biztype.equals("rec") || biztype.equals("recticket") || biztype.equals("electicket")) {
                this.setVisibleStatus();
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, both for the new value and for its row
        // index.
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // row is the entry's focused row. A value of -1 means no row is focused, so the clearing
        // steps below are skipped.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (propName) {
            case "biztype":
                if (!newValue.equals("rec") && !newValue.equals("recticket") && !newValue.equals("electicket")) {
                    this.getView().setVisible(true, new String[]{"e_paymenttype", "e_payeetype"});
                    this.getView().setVisible(false, new String[]{"e_receivingtype", "e_payertype"});
                    if (row != -1) {
                        //清空收款类型、付款人类型
                        this.getModel().setValue("e_receivingtype", "");
                        this.getModel().setValue("e_payertype", "");
                    }
                } else {
                    this.setVisibleStatus();
                    if (row != -1) {
                        //清空付款类型、收款人类型
                        this.getModel().setValue("e_paymenttype", "");
                        this.getModel().setValue("e_payeetype", "");
                        this.getModel().setValue("e_paymenttypestr", "");
                        this.getModel().setValue("e_payeetypestr", "");
                    }
                }
                break;
            // Receiving-type and payment-type changes rebuild the allowed counterpart types. The
            // last argument picks the default: rec defaults to customer and pay defaults to
            // supplier when the type is partial.
            case "e_receivingtype":
                this.setTypeVisible(e, "e_payertype", "e_receivingtype", "ispartreceivable", "rec");
                break;
            case "e_paymenttype":
                this.setTypeVisible(e, "e_payeetype", "e_paymenttype", "ispartpayment", "pay");
                break;
            case "e_datafilterdesc":
                // A blank description also clears the cached tree key, the condition and its JSON
                // tag on the changed row, so the row keeps no condition behind an empty
                // description.
                if (StringUtils.isBlank(newValue)) {
                    this.getPageCache().put("e_datafilter", "");
                    this.getModel().setValue("e_datafilter", "", rowIndex);
                    this.getModel().setValue("e_datafilter_TAG", "", rowIndex);
                }
                break;
            default:
                break;
        }
    }


    /*----设置类型显隐----*/

    /**
     * @param e                  单据体事件
     * @param payer_payeeType    设置的类型的key
     * @param rec_payType        控制设置类型的收付单类型的key
     * @param isPartProp         收付类型bill参数字段名
     * @param type               rec/pay收款还是付款
     */
    private void setTypeVisible(PropertyChangedArgs e, String payer_payeeType, String rec_payType, String isPartProp, String type) {
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        // An empty type clears the dependent field. An unchanged value returns without touching
        // the field's options.
        if (CasHelper.isEmpty(newValue)) {
            this.getModel().setValue(payer_payeeType, "");
            return;
        } else {
            if (newValue.equals(oldValue)) {
                return;
            }
            //收款类型已经选值
            List<ComboItem> comboItems = new ArrayList<>();
            //客户，供应商，员工，公司，其他
            ComboEdit payerTypeField = this.getControl(payer_payeeType);
            ComboItem customerCI = new ComboItem();
            customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
            customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());

            ComboItem supplierCI = new ComboItem();
            supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
            supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());

            ComboItem employeeCI = new ComboItem();
            employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
            employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());

            ComboItem companyCI = new ComboItem();
            companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
            companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());

            ComboItem otherCI = new ComboItem();
            otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
            otherCI.setValue(AsstActTypeEnum.OTHER.getValue());

            // The selected type is a basedata object, and its isPartProp flag decides the options.
            // When the flag is true, only customer and supplier are offered and the side's default
            // is selected. When it is false, all five types are offered and other is selected.
            DynamicObject receivingtype = (DynamicObject) this.getModel().getValue(rec_payType);
            // If no type object is bound, the dependent field's options and value are left as they
            // are.
            if (!CasHelper.isEmpty(receivingtype)) {
                boolean ispart = receivingtype.getBoolean(isPartProp);
                if (ispart) {
                    comboItems.add(customerCI);
                    comboItems.add(supplierCI);
                    payerTypeField.setComboItems(comboItems);
                    if (type.equals("rec")) {
                        this.getModel().setValue(payer_payeeType, AsstActTypeEnum.CUSTOMER.getValue());

                    } else {
                        this.getModel().setValue(payer_payeeType, AsstActTypeEnum.SUPPLIER.getValue());

                    }
                } else {
                    comboItems.add(customerCI);
                    comboItems.add(supplierCI);
                    comboItems.add(employeeCI);
                    comboItems.add(companyCI);
                    comboItems.add(otherCI);
                    payerTypeField.setComboItems(comboItems);
                    this.getModel().setValue(payer_payeeType, AsstActTypeEnum.OTHER.getValue());

                }
            }
        }
    }

    /*---保存校验 start---*/

    /**
     * 操作前校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is validated. A save with no entry rows passes without checks,
        // and a true result from checkDraft cancels the save.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String opKey = oper.getOperateKey();
            if (StringUtils.equals(opKey, "save")) {
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                if (rowCount == 0) {
                    return;
                }
                if (checkDraft()) {
                    args.setCancel(true);
                }
                return;
            }
        }
    }

    /**
     * 显示收款类型、付款人类型，隐藏付款类型、收款人类型
     */
    private void setVisibleStatus() {
        this.getView().setVisible(true, new String[]{"e_receivingtype", "e_payertype"});
        this.getView().setVisible(false, new String[]{"e_paymenttype", "e_payeetype"});
    }

    /**
     * 保存前校验分录必填项，校验不通过返回true
     */
    private boolean checkDraft() {
        // Returns true to block the save, after showing the reason as a notification.
        DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(rows)) {
            return true;
        }
        // Putting the non-empty names into a set catches both missing and duplicate names. For
        // example, rows named A, A and B give a set of two, which is fewer than three rows, so the
        // save is blocked. If no row has a name, the set is empty and this check is passed to the
        // per-row checks.
        Set<String> ruleNames = rows.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("e_rulesname")))
                .map(entry -> entry.getString("e_rulesname")).collect(Collectors.toSet());
        if (ruleNames.size() > 0 && ruleNames.size() < rows.size()) {
            Object number = getModel().getValue("number");
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: 未录入或重复命名规则项，请正确录入或检查修改。", "RecPayRuleEdit_2", "fi-cas-formplugin", new Object[0]), number));
            return true;
        }
        int index = 0;
        for (DynamicObject row : rows) {
            // index is 1-based for the message, so the first row is reported as row 1.
            index++;
            String biztype = getModel().getValue("biztype").toString();
            //rec、recticket、electicket、pay校验规则项名称和处理方案
            String e_rulesname = row.getString("e_rulesname");
            // For rec, recticket, electicket and pay, each row needs a rule name and a handling
            // scheme; any other type needs a rule name, a payment type and a payee type.
            if (biztype.equals("rec") || biztype.equals("recticket") || biztype.equals("electicket") || biztype.equals("pay")) {
                String e_handlescheme = row.getString("e_handlescheme");
                Map<String, String> checkMap = new HashMap<>(2);
                checkMap.put("e_rulesname", e_rulesname);
                checkMap.put("e_handlescheme", e_handlescheme);
                String missingFields = checkFields(checkMap);
                if (StringUtils.isNotEmpty(missingFields)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("入账规则，第%1$s行%2$s不能为空。", "RecPayRuleEdit_6", "fi-cas-formplugin", new Object[0]), index, missingFields));
                    return true;
                }
            } else {
                String e_paymenttype = row.getString("e_paymenttype");
                String e_payeetype = row.getString("e_payeetype");
                // A row with all three fields set is accepted, and the loop moves on to the next
                // row.
                if (!StringUtils.isEmpty(e_rulesname) && !StringUtils.isEmpty(e_paymenttype) && !StringUtils.isEmpty(e_payeetype)) {
                    continue;
                }
                //下游单据为上游单/下游单时不再校验
                String handleBill = row.getString("e_handlebill");
                boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                if (flag) {
                    return false;
                }
                Map<String, String> proofMap = new HashMap<>(3);
                proofMap.put("e_rulesname", e_rulesname);
                proofMap.put("e_paymenttype", e_paymenttype);
                proofMap.put("e_payeetype", e_payeetype);
                String missingFields = checkFields(proofMap);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("入账规则，第%1$s行%2$s不能为空。", "RecPayRuleEdit_6", "fi-cas-formplugin", new Object[0]), index, missingFields));
                return true;
            }
        }
        return false;
    }


    /**
     * @param fields 字段key对应的value
     * @return 字段校验结果
     */
    private String checkFields(Map<String, String> fields) {
        // Joins the labels of the empty fields with 、 and drops the trailing separator. For
        // example, an empty name and an empty scheme give 规则项名称、处理方案, in HashMap iteration order.
        // The result is an empty string when nothing is missing.
        StringBuilder sb = new StringBuilder();
        String result = "";
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            String value = field.getValue();
            if (StringUtils.isEmpty(value)) {
                sb.append(mapFields.get(key));
                sb.append("、");
            }
        }
        if (sb.length() > 0) {
            result = sb.substring(0, sb.length() - 1);
        }
        return result;
    }

    /*---保存校验 end---*/
}
