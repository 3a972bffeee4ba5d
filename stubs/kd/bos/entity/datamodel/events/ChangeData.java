/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel.events;

/** 字段值变化：新旧值、行与父行 */
public class ChangeData {
    private final Object newValue;
    private final Object oldValue;
    private final int rowIndex;
    private final int parentRowIndex;

    public ChangeData(Object newValue, Object oldValue, int rowIndex, int parentRowIndex) {
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
