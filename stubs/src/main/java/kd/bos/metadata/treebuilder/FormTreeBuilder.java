// Stand-in for the host platform's type: builds filter columns and property trees from an entity type: a column or
// node per field (header fields by key, entry fields as "entry.field"), captioned with the field's display name.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Filter columns carry only "fieldName", without entry fields when the option selects only the
 * main entity; property trees always include entry fields and omit "id" unless includePKField is
 * set.
 */
public class FormTreeBuilder {
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        boolean onlyMain = option.getSelectedEntity().size() == 1 && option.getSelectedEntity().contains(entityType.getName());
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String field : fields(entityType, !onlyMain)) {
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", field);
            columns.add(column);
        }
        return columns;
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getName());
        for (String field : fields(entityType, true)) {
            if (option.isIncludePKField() || !"id".equals(field)) {
                root.getChildren().add(new TreeNode(entityType.getName(), field, field));
            }
        }
        return root;
    }

    private static List<String> fields(MainEntityType entityType, boolean withEntries) {
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : entityType.getProperties()) {
            if (property.getItemType() == null) {
                fields.add(property.getName());
            } else if (withEntries && "entry".equals(property.getKind())) {
                property.getItemType().getProperties().forEach(p -> fields.add(property.getName() + "." + p.getName()));
            }
        }
        return fields;
    }
}
