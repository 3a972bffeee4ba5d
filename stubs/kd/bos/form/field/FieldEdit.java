/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/** 字段编辑控件 */
public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }
}
