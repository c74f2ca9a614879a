/*
 * Shows, hides and fills in a form's extension fields according to the bei_crosstrantype record
 * referenced by the control field that a subclass names. Each configuration row names a field key,
 * whether it is visible, its default value and, for combo fields, its allowed items. setFieldStyle
 * applies the rows after data binding and whenever the control field changes, followed by the
 * subclass hook changedAction. afterAddRow applies defaults to entry fields again. Fields are
 * classed as head or entry from the metadata of getEntityName. Entry fields are set on every row
 * of getEntryName.
 */
package kd.fi.cas.formplugin.pay;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 扩展字段显隐设置公共插件
 */
public abstract class AbstractCustomPlugin extends AbstractFormPlugin {

    public abstract String getEntryName();

    public abstract String getEntityName();

    /**
     * 控制扩展字段页签显隐的字段
     *
     * @return 控制字段标识
     */
    public abstract String getControlFeild();

    /**
     * 业务处理
     */
    public abstract void changedAction();

    /**
     * Receiving-party fields that keep their values when the configuration hides them.
     */
    private String[] recInfoFields = {"recemail", "reccountry", "recprovince", "reccity", "recbankaddress", "recswiftcode",
            "recroutingnum", "recothercode", "recaddress", "feeactbank", "feecurrency"};

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only a change to the control field reacts. Visibility and defaults are applied before
        // changedAction, so the hook sees the updated values.
        if (getControlFeild().equals(key)) {
            setFieldStyle();
            changedAction();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setFieldStyle();
    }

    /**
     * 扩展字段控制逻辑
     */
    public void setFieldStyle() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject crossTranType = model.getDataEntity().getDynamicObject(getControlFeild());
        // With no record chosen, the method returns early and fields keep their current visibility
        // and values.
        if (null == crossTranType) {
            return;
        }
        Map<String, String> allProps = getAllProps();
        // Reloads the full record by primary key to read its "entry" configuration rows.
        crossTranType = BusinessDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entrys = crossTranType.getDynamicObjectCollection("entry");


        // 收款银行相关字段的显隐记录到页面缓存
        List<String> proxyBeBankFields = Arrays.asList(PaymentBillPluginHelper.proxyBeBankFields);
        Map<String, Boolean> proxyBeBankFieldVis = new HashMap<>();


        for (DynamicObject crossField : entrys) {
            String fieldName = crossField.getString("fieldkey");
            String fieldArea = allProps.get(fieldName);
            // Configuration rows naming a field that the entity does not have are skipped.
            if (StringUtil.isEmptyString(fieldArea)) {
                continue;
            }
            boolean isEntryFeild = fieldArea.equals("entry");
            boolean isVisible = crossField.getBoolean("issee");
            view.setVisible(isVisible, new String[]{fieldName});
            // 记录收款银行相关字段
            if (proxyBeBankFields.contains(fieldName)) {
                proxyBeBankFieldVis.put(fieldName, isVisible);
            }
            if (isVisible) {
                // 默认值设置和值定制处理
                Control fieldControl = getControl(fieldName);
                Object defaultValue = crossField.getString("defaultvalue");
                if (fieldControl instanceof ComboEdit) {
                    ComboEdit fieldCombox = (ComboEdit) fieldControl;
                    String limitValue = crossField.getString("comboxvalue");
                    String virtValue = null;
                    // The virtual value list narrows the combo items only when islimitvalue is
                    // set.
                    if (crossField.getBoolean("islimitvalue")) {
                        virtValue = crossField.getString("virtualvalue");
                    }
                    List<ComboItem> comboItems = buildCombox(fieldName, limitValue, virtValue);
                    fieldCombox.setComboItems(comboItems);
                } else if (fieldControl instanceof BasedataEdit) {
                    defaultValue = crossField.getString("defaultvalueid");
                }
                setDefaultValue(defaultValue, isEntryFeild, fieldName, crossField);

            } else {
                // 隐藏
                // 收款信息字段隐藏时不清空
                List<String> recInfoFieldList = Arrays.asList(recInfoFields);
                // Any other hidden field is set to null, on the head or on every entry row.
                if (!recInfoFieldList.contains(fieldName)) {
                    setValue(null, isEntryFeild, fieldName);
                }
            }
        }
        // Stores visibility as JSON under "proxyBeBankFieldVisible", for fields that are both
        // configured here and listed in PaymentBillPluginHelper.proxyBeBankFields. An empty map is
        // stored when none match.
        this.getPageCache().put("proxyBeBankFieldVisible", SerializationUtils.toJsonString(proxyBeBankFieldVis));
    }

    /**
     * Defaults are applied to every entry row, not just the added one. Rows that already hold a
     * legal non-empty value keep it, except boolean fields.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        Map<String, String> allProps = getAllProps();
        DynamicObject crossTranType = this.getModel().getDataEntity().getDynamicObject(getControlFeild());
        if (null == crossTranType) {
            return;
        }
        crossTranType = BusinessDataServiceHelper.loadSingle(crossTranType.getPkValue(), "bei_crosstrantype");
        DynamicObjectCollection entrys = crossTranType.getDynamicObjectCollection("entry");
        Map<String, DynamicObject> crossFieldMap = new HashMap<>();
        for (DynamicObject field : entrys) {
            // If two configuration rows share a field key, the later one wins.
            crossFieldMap.put(field.getString("fieldkey"), field);
        }

        for (Map.Entry<String, String> prop : allProps.entrySet()) {
            if (prop.getValue().equals("entry")) {
                String fieldName = prop.getKey();
                DynamicObject crossField = crossFieldMap.get(fieldName);
                if (crossField != null && crossField.getBoolean("issee")) {
                    // 默认值设置和值定制处理
                    Control fieldControl = getControl(fieldName);
                    Object defaultValue = crossField.getString("defaultvalue");
                    if (fieldControl instanceof BasedataEdit) {
                        defaultValue = crossField.getString("defaultvalueid");
                    }
                    setDefaultValue(defaultValue, true, fieldName, crossField);
                }
            }
        }

    }

    /**
     * For example, a boolean field whose configured default is "true" is overwritten on every
     * call, even when it already holds a value. A combo value outside the virtual value list is
     * replaced by the default.
     */
    private void setDefaultValue(Object defaultValue, boolean isEntryFeild, String fieldName, DynamicObject entry) {
        IDataModel model = getModel();
        if (isEntryFeild) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryName());
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int len = entryEntity.size();
                for (int i = 0; i < len; i++) {
                    Object fieldValue = entryEntity.get(i).get(fieldName);
                    boolean isBooleanField = isBooleanProp(fieldName);
                    // 原值为空或非法，或布尔字段且默认值不为空时，设置默认值
                    if (isEmpty(fieldValue) || !isLegalValue(fieldValue, fieldName, entry) || (isBooleanField && EmptyUtil.isNoEmpty(defaultValue))) {
                        model.setValue(fieldName, defaultValue, i);
                    }
                }
            }

        } else {
            Object fieldValue = model.getValue(fieldName);
            boolean isBooleanField = isBooleanProp(fieldName);
            if (isEmpty(fieldValue) || !isLegalValue(fieldValue, fieldName, entry) || (isBooleanField && EmptyUtil.isNoEmpty(defaultValue))) {
                model.setValue(fieldName, defaultValue);
            } else {
                // A zero decimal counts as empty and takes the default, parsed with BigDecimal; a
                // non-numeric default throws NumberFormatException. Any other amount is kept.
                if (isDecimalProp(fieldName) && EmptyUtil.isNoEmpty(defaultValue) && EmptyUtil.isEmpty(fieldValue)) {
                    model.setValue(fieldName, new java.math.BigDecimal(defaultValue.toString()));
                }
            }
        }
    }

    /**
     * A field name unknown to the entity metadata gives false.
     */
    protected boolean isBooleanProp(String fieldName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);

        return property instanceof BooleanProp;
    }

    protected boolean isDecimalProp(String fieldName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty property = allFields.get(fieldName);

        return property instanceof DecimalProp;
    }


    /**
     * Writes the same value to the head field, or to the field on every entry row.
     */
    private void setValue(Object value, boolean isEntryFeild, String fieldName) {
        IDataModel model = getModel();
        if (isEntryFeild) {
            DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryName());
            if (!CollectionUtils.isEmpty(entryEntity)) {
                int len = entryEntity.size();
                for (int i = 0; i < len; i++) {
                    model.setValue(fieldName, value, i);
                }
            }
        } else {
            model.setValue(fieldName, value);
        }
    }

    /**
     * 判断是否是合法值
     *
     * @param value     字段值
     * @param fieldName 字段标识
     * @param entry     扩展字段配置行
     * @return 是否合法
     */
    private boolean isLegalValue(Object value, String fieldName, DynamicObject entry) {
        Control feildControl = getControl(fieldName);
        boolean isLimit = entry.getBoolean("islimitvalue");
        // Only combo fields with islimitvalue are checked. For example, virtualvalue "1,3" makes
        // value "2" illegal, while "1" is legal.
        if (feildControl instanceof ComboEdit && isLimit) {
            String virtValue = entry.getString("virtualvalue");
            List<?> virtValues = CollectionUtils.arrayToList(virtValue.split(","));
            if (!virtValues.contains(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, limitValue "1:Cash,2:Wire,3:Check" with virtValue "3,1" keeps "3:Check" and
     * "1:Cash" in that order. Each item gets value "3" or "1", and a caption loaded from the
     * resource "AbstractCustomPlugin_<field>_3", with "Check" as the default text.
     */
    private List<ComboItem> buildCombox(String fieldName, String limitValue, String virtValue) {
        List<String> valueStr = new ArrayList<>();
        String[] limitValues = limitValue.split(",");
        if (!StringUtil.isEmptyString(virtValue)) {
            String[] virtValues = virtValue.split(",");
            for (String kv : virtValues) {
                for (String ltKv : limitValues) {
                    if (ltKv.startsWith(kv + ":")) {
                        valueStr.add(ltKv);
                        break;
                    }
                }
            }
        } else {
            Stream.of(limitValues).forEach(v -> {
                valueStr.add(v);
            });
        }
        List<ComboItem> comboxItems = new ArrayList<>(valueStr.size());
        for (String value : valueStr) {
            String[] keyValues = value.split(":");
            // Pieces without a colon are dropped, and any text after a second colon is ignored.
            if (keyValues.length >= 2) {
                String resourceId = "AbstractCustomPlugin" + "_" + fieldName + "_" + keyValues[0];
                LocaleString localeString = new LocaleString(ResManager.loadKDString(keyValues[1], resourceId, "fi-cas-formplugin"));
                ComboItem item = new ComboItem(localeString, keyValues[0]);
                comboxItems.add(item);
            }
        }
        return comboxItems;
    }

    /**
     * Maps each head field name to "head" and each entry field name to "entry". If a name occurs
     * in both, the property processed last decides.
     */
    private Map<String, String> getAllProps() {
        Map<String, String> fieldMap = new HashMap<>();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(getEntityName());
        DataEntityPropertyCollection properties = entity.getProperties();
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntryProp p = (EntryProp) property;
                DataEntityPropertyCollection entryProps = p.getDynamicCollectionItemPropertyType().getProperties();
                entryProps.forEach(prop -> {
                    String s = fieldMap.put(prop.getName(), "entry");
                });
            } else {
                fieldMap.put(property.getName(), "head");
            }
        }
        return fieldMap;
    }

    /**
     * Only null and the empty string count as empty, so "0" or a zero number keeps its value here.
     */
    private boolean isEmpty(Object value) {
        return value == null || (value instanceof String && value.toString().length() == 0);
    }
}
