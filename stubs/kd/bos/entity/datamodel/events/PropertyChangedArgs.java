/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** 值更新事件参数 */
public class PropertyChangedArgs {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
