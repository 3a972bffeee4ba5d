/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.host.CancelableEvent;

/** F7 选择前事件 */
public class BeforeF7SelectEvent extends CancelableEvent {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final int row;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter,
                               int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }
}
