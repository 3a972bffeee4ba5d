/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 按实体分组的扩展数据包 */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
