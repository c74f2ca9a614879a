/*
 * Edit-form plugin for a core bill configuration record. New records are seeded with three
 * replacement-parameter rows, which afterBindData then locks. Clicking a field control builds the
 * property tree of a bill type and opens a field picker. Its close callback, keyed by the control
 * key, writes the chosen property path into the current entry row. The backaddprop and
 * occupyaddprop operations open an entity property picker; selected properties become rows of the
 * rec or occupy tree entry, whose pid and level getPid derives from the parent type strings. Save
 * clears the occupy or write-back tab when its switch is off, and preset records open in view
 * status.
 */
package kd.fi.cas.formplugin.corebil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.xdb.util.Pair;
import kd.fi.cas.helper.CasHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.StringUtil;

/**
 * <p> 核心单据配置编辑页
 *
 */
public class CoreBillSettingEdit extends AbstractBasePlugIn {

    /**
     * 未启用认领占用时保存需清除的prop
     */
    private static final String[] CLEAR_OCCUPY_PROPS = new String[]{"occupyshowobject", "occupycloud", "occupyappid",
            "occupyservicename", "occupymethodname"};

    /**
     * 未启用回写时保存需清除的prop
     */
    private static final String[] CLEAR_BACK_PROPS = new String[]{"backkdtxnumber", "backcloud", "backappid",
            "backservicename", "backmethodname"};

    /**
     * <p> 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two batch keys browse the fixed batch claim info entity, while the other two browse
        // the bill type chosen in biztype (see click).
        addClickListeners("reqbillfieldprop", "reqbatchbillfieldprop", "reptag", "repbatchtag");
    }

    /**
     * <p> 数据加载完成后，预置数据设置为查看状态
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        boolean isPreset = (boolean) this.getModel().getValue("ispreset");
        if (isPreset) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * <p> 初始化替换参数分录的默认行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are written inside an init bracket, so the view does not refresh by itself; hence
        // the explicit updateView on showrepentry afterwards.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("repparamname");
        vs.addField("reptag");
        vs.addField("repbatchtag");
        // Each row supplies caption, reptag and repbatchtag in that order; the third row, the core
        // bill line id, has no batch tag.
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据ID", "CoreBillSettingEdit_1", "fi-cas-formplugin"),
                "e_corebillid", "corebillid"});
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据编号", "CoreBillSettingEdit_2", "fi-cas-formplugin"),
                "e_corebillno", "corebillno"});
        vs.addRow(new Object[]{ResManager.loadKDString("核心单据行ID", "CoreBillSettingEdit_3", "fi-cas-formplugin"),
                "e_corebillentryid", null});
        model.batchCreateNewEntryRow("showrepentry", vs);
        model.endInit();

        this.getView().updateView("showrepentry");

    }

    /**
     * <p> 数据绑定完成后设置前三行替换参数字段不可编辑
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The bound 3 matches the three rows seeded in afterCreateNewData, so those defaults
        // cannot be edited. Adding more seeded rows requires changing this count.
        for (int i = 0; i < 3; i++) {
            this.getView().setEnable(false, i, "repparamname", "repqueryfield", "reptag", "repbatchtag");
        }
    }

    /**
     * <p> 保存操作时，根据勾选情况清理占用或者回写下面的tab数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            boolean isClaimOccupy = (boolean)this.getModel().getValue("claimoccupy");
            // With the switch off, the occupy tree rows and their header settings are cleared so
            // that a disabled section is saved empty.
            if (!isClaimOccupy) {
                clearTabInfo("occupytreeentry", CLEAR_OCCUPY_PROPS);
            }
            boolean isWriteBack = (boolean)this.getModel().getValue("writeback");
            if (!isWriteBack) {
                clearTabInfo("rectreeentry", CLEAR_BACK_PROPS);
            }
        }
    }

    private void clearTabInfo(String entryProp, String[] clearProps) {
        // Clears every row of the entry first, then nulls each listed header field.
        this.getModel().getEntryEntity(entryProp).clear();
        for (String prop : clearProps) {
            this.getModel().setValue(prop, null);
        }
    }

    /**
     * <p> 添加属性操作后打开对象属性选择窗口
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The prefix turns field names into concrete keys, such as "recshowobject" for backaddprop
        // or "occupyshowobject" for occupyaddprop.
        if ("backaddprop".equalsIgnoreCase(opKey) || "occupyaddprop".equals(opKey)) {
            String prefix = getPreFix(opKey);
            DynamicObject showObject = (DynamicObject)this.getModel().getValue(prefix + "showobject");
            // The property picker needs an entity id, so nothing opens until a display object is
            // selected.
            if (showObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择显示对象。", "CoreBillSettingEdit_6", "fi-cas-formplugin"));
                return;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("entityId", showObject.getPkValue());
            params.put("$isBatch", Boolean.TRUE);
            // $type names the target tree entry; the picker returns it under "$type", which
            // addPropClosedCallBack reads to know where to add rows.
            params.put("$type", prefix + "treeentry");
            params.put("$ShowProperty", "REAL_ENTRIES");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_entity_property");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(params);
            showParameter.setCaption(
                    ResManager.loadKDString("选择对象属性", "CoreBillSettingEdit_0", "fi-cas-formplugin"));
            // The operation key becomes the callback action id, which closedCallBack routes to
            // addPropClosedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, opKey));
            this.getView().showForm(showParameter);
        }
    }

    private String getPreFix(String opKey) {
        // Any key other than backaddprop, compared case-insensitively, maps to "occupy".
        return "backaddprop".equalsIgnoreCase(opKey) ? "rec" : "occupy";
    }

    /**
     * <p> 点击字段控件时打开字段选择窗口
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control)evt.getSource()).getKey();
            switch (key) {
                case "reqbillfieldprop":
                case "reptag":
                    // reqbillfieldprop and reptag browse the bill type in biztype; the batch
                    // variants use cas_batchclaim_info instead.
                    String bizType = (String)this.getModel().getValue("biztype");
                    showBillInfo(key, bizType);
                    break;
                case "reqbatchbillfieldprop":
                case "repbatchtag":
                    showBillInfo(key, "cas_batchclaim_info");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <p> 字段选择及属性选择界面关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is the control or operation key given to CloseCallBack, which tells apart
        // the five dialogs this form opens.
        String sourceFldKey = event.getActionId();
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (sourceFldKey) {
            case "reqbillfieldprop":
                // Only reqbillfieldprop also writes a readable caption, into reqbillfieldname; the
                // other keys store just the property path.
                receiveSelectField((String)returnData, sourceFldKey, "reqbillfieldname", "showreqentity");
                break;
            case "reqbatchbillfieldprop":
                receiveSelectField((String)returnData, sourceFldKey, null, "showreqentity");
                break;
            case "reptag":
            case "repbatchtag":
                receiveSelectField((String)returnData, sourceFldKey, null, "showrepentry");
                break;
            case "backaddprop":
            case "occupyaddprop":
                addPropClosedCallBack(sourceFldKey, (Map<String, Object>)returnData);
                break;
            default:
                break;
        }
    }

    /**
     * <p> 构建单据属性树并打开字段选择窗口
     */
    private void showBillInfo(String key, String bizType) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizType);
        PropTreeBuildOption option = new PropTreeBuildOption();
        // The tree leaves out the primary key but includes properties of referenced base data,
        // including non-physical fields.
        option.setIncludePKField(false);
        option.setIncludeBDRefProp(true);
        option.setSpecialTreatmentMulBDProp(false);
        option.setOnlyPhysicsField(false);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        showSelectFieldForm(treeNode, key);
    }

    /**
     * <p> 打开字段选择窗口
     * @param srcBillNode 源单据树节点信息
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree is serialized to JSON and handed to the picker under "treenodes".
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * <p> 接收字段选择界面返回的字段属性值
     */
    private void receiveSelectField(String returnPropName, String fieldProp, String fieldName, String entryName) {
        // A blank return is ignored. Otherwise the value lands in the current row of the given
        // entry, not in a fixed row.
        if (!StringUtils.isBlank(returnPropName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
            this.getModel().setValue(fieldProp, returnPropName, rowIndex);
            if (fieldName != null) {
                String bizType = (String)this.getModel().getValue("biztype");
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(bizType);
                // The caption is resolved against biztype's metadata, the same entity whose tree
                // was shown for reqbillfieldprop.
                String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
                this.getModel().setValue(fieldName, fieldCaption, rowIndex);
            }
        }
    }

    /**
     * <p> 添加属性弹窗回调
     * @param returnData Map<String, Object>数据
     */
    private void addPropClosedCallBack(String sourceFldKey, Map<String, Object> returnData) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)returnData.get("$data");
        String entryKey = (String)returnData.get("$type");
        addTreeEntryProps(sourceFldKey, entryKey, dataList);
    }

    /**
     * <p> 解析添加数据List<Map<String, Object>>数据并添加到树形表里面
     * @param sourceFldKey 触发当前方法的操作key
     */
    private void addTreeEntryProps(String sourceFldKey, String entryKey, List<Map<String, Object>> dataList) {
        String prefix = getPreFix(sourceFldKey);
        DynamicObjectCollection entryList = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        // Property paths already in the entry are collected so that re-selecting them does not
        // create duplicate rows.
        Set<String> propSet = entryList.stream().map(it -> it.getString(prefix + "objpropname")).collect(Collectors.toSet());
        DynamicObjectType objectType = this.getModel().getEntryEntity(entryKey).getDynamicObjectType();

        // Caches parent path to (pid, level) during this batch, so siblings reuse the lookup
        // instead of searching the rows again.
        Map<String, Pair<Long, Integer>> parentPid = new HashMap<>();

        for (Map<String, Object> data : dataList) {
            String fullNumber = (String)data.get("full_number");
            if (propSet.contains(fullNumber)) {
                continue;
            }
            // A null pair means the item has no parent_data_type; such items are skipped and no
            // row is created.
            Pair<Long, Integer> pair = getPid(prefix, entryKey, data, parentPid);
            if (pair == null) {
                continue;
            }

            DynamicObject entry = new DynamicObject(objectType);
            entry.set(prefix + "paramtag", getParamName(fullNumber, pair.getValue(), data));
            entry.set(prefix + "objpropname", fullNumber);
            //将属性数据类型转换为参数类型
            String type = getParamType((String)data.get("data_type"));
            entry.set(prefix + "paramtype", type);
            entry.set(prefix + "paramdes", data.get("name"));
            // pid is the id of the parent row, or 0 for first-level rows; it links rows into the
            // tree.
            entry.set("pid", pair.getKey());
            entry.set(prefix + "level", pair.getValue());
            this.getModel().createNewEntryRow(entryKey, entry);
        }
    }

    /**
     * Maps ml_string to String and REF to Long; any other type, such as Entries, is stored
     * unchanged.
     */
    public String getParamType(String type) {
        switch (type) {
            case "ml_string": {
                return "String";
            }
            case "REF": {
                return "Long";
            }
            default:
                return type;
        }
    }

    public String getParamName(String name, int level, Map<String, Object> data) {
        if (name == null) {
            return null;
        }
        String[] nums = name.split("\\.");
        // First-level names just swap dots for underscores; for example, "org.name" becomes
        // "org_name".
        if (level < 2) {
            return name.replace('.', '_');
        }

        // parent_data_type holds the grandparent and parent types joined by "@", such as
        // "Entries@REF".
        Object obj = data.get("parent_data_type");
        int from = 0;
        if (obj != null) {
            String s = dealS(obj);
            if (s != null) {
                String[] dataType = s.split("@");
                String ppDataType = dataType[0];
                String parentDataType = dataType[1];
                //上上级为分录且上级为基础资料或多语言文本
                if ("Entries".equals(ppDataType) && ("REF".equals(parentDataType) || "ml_string".equals(parentDataType))) {
                    // Example: "entry.material.name" at level 2 with "Entries@REF" gives from = 3
                    // - 2 = 1, so the name is "material_name".
                    from = nums.length - 2;
                } else if ("ml_string".equals(parentDataType)) {
                    // A multilingual parent keeps the last three path segments.
                    from = nums.length - 3;
                } else if ("Entries".equals(parentDataType)) {
                    // An entry parent keeps only the last segment; for example, "entry.qty" gives
                    // "qty".
                    from = nums.length - 1;
                } else {
                    // Otherwise, level decides how many leading segments are dropped; with no
                    // parent_data_type, from stays 0 and the whole path is joined.
                    from = level - 1;
                }
            }
        }
        return String.join("_", Arrays.copyOfRange(nums, from, nums.length));
    }

    /**
     * Returns (pid, level) for a new row. The row is either first level (0, 1), a child of an
     * entry row already added, or a sibling of the ancestor found by cutting segments off its
     * path.
     */
    private Pair<Long, Integer> getPid(String prefix, String entryKey, Map<String, Object> map, Map<String, Pair<Long, Integer>> parentPid) {
        String fullNumber = (String)map.get("full_number");
        //mainEntity@Entries@REF
        String parentTypes = dealS(map.get("parent_data_type"));
        if (parentTypes != null) {
            Pair<String, String> dataType = getParentDataType(parentTypes);
            String ppDataType = dataType.getKey();
            String parentDataType = dataType.getValue();
            String[] nums = fullNumber.split("\\.");
            String parentAllType = dealS(map.get("parent_all_type"));
            // First-level properties hang directly under the root: pid 0, level 1.
            if (isFirstLevel(ppDataType, parentDataType, nums, parentAllType)) {
                return new Pair<>(0L, 1);
            }
            // Drops the last segment; for example, "entry.qty" gives parent "entry".
            String parentNum = fullNumber.substring(0, fullNumber.lastIndexOf('.'));
            Pair<Long, Integer> pair = parentPid.get(parentNum);
            if (pair != null) {
                return pair;
            }
            Supplier<Stream<DynamicObject>> supplier = () -> this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey).stream();
            // An entry parent must already be a row. The child takes that row's id as pid and its
            // level plus one; otherwise the error asks the user to add the parent first.
            if ("Entries".equals(parentDataType)) {
                //上级为分录类型时，按上级编码查找已添加的分录行
                Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(prefix + "objpropname").equals(parentNum)).findFirst();
                if (optional.isPresent()) {
                    pair = new Pair<>(optional.get().getLong("id"), optional.get().getInt(prefix + "level") + 1);
                    // 记录父节点
                    parentPid.put(parentNum, pair);
                    return pair;
                } else {
                    throw new KDBizException(ResManager.loadKDString("请先添加上级属性 %1$s。", "CoreBillSettingEdit_5", "fi-cas-formplugin", parentNum));
                }
            }
            //按上级数据类型计算需要向上截取的编码段数，得到上级编码
            int dotCount = getDotCount(ppDataType, parentDataType, parentAllType);

            // Example: path "a.b.c.d" with dotCount 2 gives upNum "a.b".
            String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
            pair = parentPid.get(upNum);
            if (pair != null) {
                return pair;
            }

            Optional<DynamicObject> optional = supplier.get().filter(it -> it.getString(prefix + "objpropname").equals(upNum)).findFirst();
            if (optional.isPresent()) {
                DynamicObject up = optional.get();
                // If the ancestor is an entry row, the new row becomes its child. Otherwise the
                // new row is placed beside the ancestor, with the same pid and level.
                pair = "Entries".equals(up.getString(prefix + "paramtype")) ? new Pair<>(up.getLong("id"), up.getInt(prefix + "level") + 1) : new Pair<>(up.getLong("pid"), up.getInt(prefix + "level"));
                // 记录父节点
                parentPid.put(upNum, pair);
                return pair;
            } else {
                throw new KDBizException(ResManager.loadKDString("请先添加上级属性 %1$s。", "CoreBillSettingEdit_5", "fi-cas-formplugin", upNum));
            }
        }
        // Reached only when parent_data_type is empty.
        return null;
    }


    /**
     * Returns how many path segments to cut off to reach the ancestor row. A multilingual parent
     * gives 3 under a REF grandparent and 2 otherwise; REF under REF gives the count of '@' in
     * parentAllType; a lone REF parent gives 2; anything else gives 1.
     */
    public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
        int dotCount;
        if ("ml_string".equals(parentDataType)) {
            if ("REF".equals(ppDataType)) {
                dotCount = 3;
            } else {
                dotCount = 2;
            }
        } else if ("REF".equals(ppDataType) && "REF".equals(parentDataType)) {
            // Example: "@Entries@Entries@REF@REF" holds 4 '@', and the check below lowers it to 3.
            dotCount = StringUtil.countMatches(parentAllType, '@');
            //以两层分录开头时少截取一段
            if (parentAllType.startsWith("@Entries@Entries")) {
                dotCount--;
            }
        } else if ("REF".equals(parentDataType)) {
            dotCount = 2;
        } else {
            //1 即直接取上一级
            dotCount = 1;
        }
        return dotCount;
    }

    public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
        if (nums.length == 1) {
            return true;
        }
        // The split yields a leading empty string for values such as "@REF@REF"; it is filtered
        // out, leaving the list ["REF"], which counts as first level.
        List<String> list = Arrays.stream(parentAllType.split("@")).filter(CasHelper::isNotEmpty).distinct().collect(Collectors.toList());
        //上级类型仅为基础资料时视为首级
        if (list.size() == 1 && "REF".equals(list.get(0))) {
            return true;
        }
        //上级为基础资料或多语言文本时，两段编码或上上级同为此类的三段编码视为首级
        if ((!"REF".equals(parentDataType) && !"ml_string".equals(parentDataType))) {
            return false;
        }
        // At this point the parent is REF or ml_string; a two-segment path such as "org.name" is
        // first level.
        if (nums.length == 2) {
            return true;
        }

        return (nums.length == 3 && ("REF".equals(ppDataType) || "ml_string".equals(ppDataType)));
    }

    /**
     * Expects at least two '@'-separated parts; for example, "Entries@REF" gives (Entries, REF),
     * and fewer parts throw an index exception.
     */
    public static Pair<String, String> getParentDataType(String parentDataType) {
        String[] dataType = parentDataType.split("@");
        return new Pair<>(dataType[0], dataType[1]);
    }


    /**
     * Normalizes loosely typed map values. null stays null, a BigDecimal is written without
     * exponent form, and other values are trimmed, with empty text turned into null.
     */
    public static String dealS(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal)o).toPlainString();
        }
        String s = o.toString();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }


}
