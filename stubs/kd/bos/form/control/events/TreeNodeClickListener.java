/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

/** 树节点点击监听 */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
