/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态属性。kind：text、combo、decimal、integer、long、boolean、date、basedata、entry；
 * basedata 的 refEntity 为引用的实体，entry 的 refEntity 为分录行类型的名称。
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final int ordinal;
    private final String kind;
    private final String argument;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, int ordinal, String kind, String argument) {
        this.name = name;
        this.ordinal = ordinal;
        this.kind = kind;
        this.argument = argument;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getKind() {
        return kind;
    }

    /** 基础资料引用的实体，或文本、下拉字段的缺省值 */
    public String getArgument() {
        return argument;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }
}
