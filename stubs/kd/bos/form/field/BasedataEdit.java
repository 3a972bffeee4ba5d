/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** 基础资料字段控件 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }
}
