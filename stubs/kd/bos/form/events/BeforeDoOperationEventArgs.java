/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.CancelableEvent;

/** 操作执行前事件，可取消；列表上带选中行 */
public class BeforeDoOperationEventArgs extends CancelableEvent {
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
