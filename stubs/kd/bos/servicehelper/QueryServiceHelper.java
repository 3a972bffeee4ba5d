/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** 查询服务：按选择项返回平铺的行 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return Store.load(entity, pk) != null;
    }
}
