/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Store;

/** 单据关联追踪：沿下推关联找全部上游、下游单据 */
public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return Store.track(entity, ids, false);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return Store.track(entity, ids, true);
    }
}
