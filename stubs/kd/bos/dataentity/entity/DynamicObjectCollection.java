/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 分录行集合，知道自己的行类型 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public int getRowCount() {
        return size();
    }
}
