/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** 列表视图 */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();
}
