/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** 侧边列表点击事件 */
public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
