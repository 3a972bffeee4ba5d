/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.field;

import kd.bos.form.IFormView;

/** 小数字段控件 */
public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }
}
