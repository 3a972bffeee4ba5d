/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.workflow;

import kd.bos.host.Store;

/** 工作流服务：只有宿主启动过的单据在流程中 */
public class WorkflowServiceHelper {
    public static boolean inProcess(String billId) {
        return Store.inWorkflow(billId);
    }
}
