/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** 实体属性集合 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
