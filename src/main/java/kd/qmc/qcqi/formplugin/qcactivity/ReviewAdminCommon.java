/*
 * Decides whether the current request user administers a given review committee. It walks the
 * committee's entry rows and skips those flagged ispersonfail. It returns true at the first row
 * marked isadmin whose user primary key, as a string, equals the request's user id. A null
 * committee, or no matching row, gives false.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 是否为评审管理员通用类
 */
public class ReviewAdminCommon {
    public static boolean isReviewAdmin(DynamicObject reviewcommit){
        if (reviewcommit == null){
            return false;
        }
        // 判断是否为评审管理员
        boolean isReviewUser = false;
        String userId = RequestContext.get().getUserId();
        // 获取评审委员会分录信息
        DynamicObjectCollection qcreviewentryentity = (DynamicObjectCollection) reviewcommit.get("entryentity");
        // 循环分录，判断当前用户是否为评委会管理员
        for (DynamicObject data : qcreviewentryentity) {
            if (data.getBoolean("ispersonfail")) {
                continue;
            }
            if (data.getBoolean("isadmin")) {
                DynamicObject user = (DynamicObject) data.get("userid");
                if (user != null && userId.equals(user.getPkValue().toString())) {
                    isReviewUser = true;
                    break;
                }
            }
        }
        return isReviewUser;
    }
}
