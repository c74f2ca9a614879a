package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树：its nodes, and the ids of the container nodes (entity, entries) that are no fields.
 */
public class EntityFieldTreeResult {

    /**
     * getEntityFieldNodes adds the entity root first, which buildBillTree relies on.
     */
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> nonFields = new HashSet<>();

    /**
     * The live lists are handed out, so callers add to them directly.
     */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
