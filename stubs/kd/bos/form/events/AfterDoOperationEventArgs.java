/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

/** 操作执行后事件，带操作结果 */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
