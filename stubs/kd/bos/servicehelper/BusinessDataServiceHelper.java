/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** 业务数据服务：从内存数据库取整张单据的副本 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }
}
