/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 列表模型 */
public interface IListModel {
    DynamicObject loadReferenceData(DynamicObjectType entityType, Object pk);
}
