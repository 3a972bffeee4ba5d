/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

import kd.bos.host.CancelableEvent;

/** 工具栏项点击前事件，可取消 */
public class BeforeItemClickEvent extends CancelableEvent {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
