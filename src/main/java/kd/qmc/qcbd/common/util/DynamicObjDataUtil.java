package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 动态对象取数 工具类
 */
public class DynamicObjDataUtil {

    /**
     * 取数据模型中的基础资料字段值
     *
     * @param model 数据模型
     * @param key   字段标识
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        return (DynamicObject) model.getValue(key);
    }

    /**
     * 取动态对象主键，对象为空时返回 0
     *
     * @param obj 动态对象
     */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        return obj == null ? 0L : (Long) obj.getPkValue();
    }
}
