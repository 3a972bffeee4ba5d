/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** 单元格点击事件 */
public class CellClickEvent extends EventObject {
    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}
