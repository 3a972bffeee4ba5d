/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import java.util.EventObject;

/** 超链接点击事件：来源为单据列表 */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
