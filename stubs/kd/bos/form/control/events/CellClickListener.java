/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

/** 单元格点击监听 */
public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
