/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.EventObject;

/** 操作执行后事件 */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
