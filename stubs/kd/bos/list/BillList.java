/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.control.Control;
import kd.bos.host.Store;

/** 单据列表控件 */
public class BillList extends Control {
    private final DynamicObjectType entityType;
    private final Object focusRowPkId;

    public BillList(String key, DynamicObjectType entityType, Object focusRowPkId) {
        super(key, null);
        this.entityType = entityType;
        this.focusRowPkId = focusRowPkId;
    }

    public IListModel getModel() {
        return (type, pk) -> Store.load(type.getName(), pk);
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }
}
