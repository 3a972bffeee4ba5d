/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

/** 数据包状态：是否来自数据库、按属性序号记录的业务变更 */
public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }
}
