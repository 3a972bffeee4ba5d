/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

/** 分录行点击监听 */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
