/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** 列表（含 F7）显示参数 */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
