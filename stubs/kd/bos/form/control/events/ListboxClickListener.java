/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

/** 侧边列表点击监听 */
public interface ListboxClickListener {
    void listboxClick(ListboxEvent event);
}
