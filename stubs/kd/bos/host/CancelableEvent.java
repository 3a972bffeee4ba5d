/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.util.EventObject;

/** 可取消的事件 */
public class CancelableEvent extends EventObject {
    private boolean cancel;

    public CancelableEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
