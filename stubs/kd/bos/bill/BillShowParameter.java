/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** 单据显示参数 */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
