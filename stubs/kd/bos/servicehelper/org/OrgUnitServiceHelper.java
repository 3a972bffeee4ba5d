/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** 组织服务：替身中委托给业务组织的行政组织即其上级为该组织的部门 */
public class OrgUnitServiceHelper {
    /**
     * Both view types are ignored, unlike the platform.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.add(orgId);
        }
        for (DynamicObject dept : Store.query("bos_org", "id", new QFilter("parent.id", "=", orgId).toArray(), null)) {
            result.add(dept.getLong("id"));
        }
        return result;
    }
}
