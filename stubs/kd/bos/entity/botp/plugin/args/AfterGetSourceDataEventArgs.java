/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 取到源单数据后事件：源单行及源单字段的属性 */
public class AfterGetSourceDataEventArgs {
    private final List<DynamicObject> sourceRows;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows, Map<String, DynamicProperty> fldProperties) {
        this.sourceRows = sourceRows;
        this.fldProperties = fldProperties;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
