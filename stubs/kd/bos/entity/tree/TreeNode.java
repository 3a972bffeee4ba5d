/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** 树节点 */
public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;
    private final boolean isParent;
    private boolean isOpened;
    private String color;
    private List<TreeNode> children;

    public TreeNode(String parentId, String id, String text, boolean isParent) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /** 在本节点及 depth 层以内的子节点中按 id 查找 */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (id.equals(nodeId)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
