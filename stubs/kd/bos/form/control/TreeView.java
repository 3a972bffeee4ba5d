/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

/** 树控件：最后加入或更新的根节点即所显示的树 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private TreeNode root;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    /**
     * Replaces the root with this node, where the platform's TreeView adds it to the shown tree.
     */
    public void addNode(TreeNode node) {
        root = node;
    }

    public void updateNode(TreeNode node) {
        root = node;
    }

    /** 焦点不改变所显示的树，无人读取，不记下 */
    public void focusNode(TreeNode node) {
    }

    public TreeNode getRoot() {
        return root;
    }
}
