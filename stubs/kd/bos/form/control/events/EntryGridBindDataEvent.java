/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** 分录表格绑定数据事件 */
public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
