/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** 动态实体类型：有元数据的表单为严格类型，其余实体为开放类型（属性随赋值产生） */
public class DynamicObjectType {
    private final String name;
    private final boolean open;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(String name, String kind, String argument) {
        DynamicProperty property = new DynamicProperty(name, properties.size(), kind, argument);
        properties.add(property);
        return property;
    }

    /** 取属性；开放类型按需新建，严格类型未声明的属性报错 */
    public DynamicProperty findProperty(String name, boolean create) {
        DynamicProperty property = getProperty(name);
        if (property == null && open && create) {
            property = addProperty(name, "object", null);
        }
        if (property == null && !open) {
            throw new IllegalArgumentException(this.name + " has no property " + name);
        }
        return property;
    }

    public boolean contains(String name) {
        IDataEntityProperty property = properties.get(name);
        return property != null;
    }
}
