/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

/** 分录表格绑定数据监听 */
public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
