/*
 * Builds a flat list of tree nodes from an entity's header fields and, when the option asks for
 * it, its entries and their fields. buildBillTree then links such a flat list into a tree by
 * parent id. getEntityFieldNodes puts the entity node first, which buildBillTree relies on because
 * it takes element 0 as the root. Captions fall back to the key when there is no display name.
 */
package kd.fi.cas.util;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树
 */
public class EntityTreeUtil {

    /**
     * 字段节点：the entity node, a node per header field (id = key, text = caption) under it, and the entries with
     * their fields when asked; the entity and entry nodes are no fields.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        String entity = type.getName();
        // The root has an empty parent id and the entity name as its id; that id is also recorded
        // as a non-field, so callers can tell containers from selectable fields.
        result.getNodes().add(new TreeNode("", entity, caption(type.getDisplayName() == null ? null : type.getDisplayName().getLocaleValue(), entity)));
        result.getNonFields().add(entity);
        for (DynamicProperty property : type.getProperties()) {
            // The primary key is never offered as a field.
            if ("id".equals(property.getName())) {
                continue;
            }
            // An entry becomes a container node under the entity; when entries are not read, both
            // the entry and its fields are skipped.
            if ("entry".equals(property.getKind())) {
                if (option.isReadEntryEntity()) {
                    // The caption is passed as null, so the entry node shows its key.
                    result.getNodes().add(new TreeNode(entity, property.getName(), caption(null, property.getName())));
                    result.getNonFields().add(property.getName());
                    for (DynamicProperty field : property.getItemType().getProperties()) {
                        // The entry's id and row sequence columns are skipped.
                        if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                            result.getNodes().add(node(property.getName(), field));
                        }
                    }
                }
            } else {
                result.getNodes().add(node(entity, property));
            }
        }
        return result;
    }

    private static TreeNode node(String parent, DynamicProperty field) {
        return new TreeNode(parent, field.getName(), caption(field.getDisplayName() == null ? null : field.getDisplayName().getLocaleValue(), field.getName()));
    }

    private static String caption(String caption, String key) {
        return caption == null ? key : caption;
    }

    /**
     * 组装树：the first node is the root; each node hangs under its parent.
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        // An empty list throws here, because element 0 is taken as the root.
        TreeNode root = nodes.get(0);
        for (TreeNode node : nodes.subList(1, nodes.size())) {
            // Each parent search scans the whole list. A node whose parent id matches no node is
            // dropped without notice, and with duplicate ids the first match gets the child.
            for (TreeNode parent : nodes) {
                if (parent.getId().equals(node.getParentid())) {
                    parent.getChildren().add(node);
                    break;
                }
            }
        }
        return root;
    }
}
