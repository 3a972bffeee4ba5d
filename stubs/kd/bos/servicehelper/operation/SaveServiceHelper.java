/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** 保存服务 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Store.save(bill);
        }
        return bills;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
