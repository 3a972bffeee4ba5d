/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** 工具栏项点击事件 */
public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
