/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import kd.bos.host.CancelableEvent;

/** 关闭前事件 */
public class BeforeClosedEvent extends CancelableEvent {
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
