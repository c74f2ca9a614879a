// Stand-in for the host platform's type: reads designed metadata; a form's id is its number here.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import stubs.host.Metadata;

/**
 * Ignores category; readRuntimeMeta gives one FieldsetPanelAp per "fieldsets" key, and no items
 * when the form lacks that key.
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject fieldsets = Metadata.form(id).getJSONObject("fieldsets");
        List<ControlAp<?>> items = new ArrayList<>();
        for (String key : fieldsets == null ? new ArrayList<String>() : fieldsets.keySet()) {
            List<ControlAp<?>> fields = new ArrayList<>();
            fieldsets.getJSONArray(key).forEach(field -> fields.add(new ControlAp<>((String) field)));
            items.add(new FieldsetPanelAp(key, fields));
        }
        return new FormMetadata(items);
    }
}
