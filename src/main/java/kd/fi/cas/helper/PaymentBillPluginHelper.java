/*
 * Supports payment bill form plugins in two ways. One method copies a loaded bank's name, swift
 * code, English address and country into the four intermediary-bank fields. The other limits the
 * business type combo to the given values, using each value as its own caption.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单插件工具
 */
public class PaymentBillPluginHelper {

    /**
     * 中介行信息字段：name, swift code, address, country.
     */
    public static final String[] proxyBeBankFields = {"proxybebankname", "proxybebanksc", "proxybebankad", "proxybebankcountry"};

    /**
     * 带出银行信息：the bank's name, swift code, address and country into the intermediary-bank fields; a field the
     * visibility map hides keeps its value.
     */
    public static void fillBeBankInfo(Object beBankId, Map<String, Boolean> fieldVisible, IDataModel model, boolean isProxyBank) {
        DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
        // The values follow the order of proxyBeBankFields, so index i names the same field in
        // both arrays, and reordering one array alone would put values into the wrong fields.
        Object[] values = {beBank.getString("name"), beBank.getString("swift_code"), beBank.getString("address_eng"),
                beBank.getDynamicObject("country")};
        for (int i = 0; i < proxyBeBankFields.length; i++) {
            // Only a field mapped to false is skipped; a field absent from the map is still set.
            if (!Boolean.FALSE.equals(fieldVisible.get(proxyBeBankFields[i]))) {
                // The country is set by its primary key, and the text values are set as they are.
                model.setValue(proxyBeBankFields[i], values[i] instanceof DynamicObject ? ((DynamicObject) values[i]).getPkValue() : values[i]);
            }
        }
    }

    /**
     * 业务类型：the business type offers only these.
     */
    public static void initBusinessType(IFormView view, String[] businessTypes) {
        List<ComboItem> items = new ArrayList<>();
        for (String businessType : businessTypes) {
            items.add(new ComboItem(new LocaleString(businessType), businessType));
        }
        ComboEdit combo = view.getControl("businesstype");
        combo.setComboItems(items);
    }
}
