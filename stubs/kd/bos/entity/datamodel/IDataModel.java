/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** 数据模型：分录字段不给行号时取分录当前行，子分录在父分录当前行之下 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void setValue(String key, Object value, int row, int parentRow);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void beginInit();

    void endInit();

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
