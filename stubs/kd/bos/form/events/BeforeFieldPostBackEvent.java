/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.EventObject;

/** 字段值回传前事件：来源为字段控件 */
public class BeforeFieldPostBackEvent extends EventObject {
    private final Object value;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
