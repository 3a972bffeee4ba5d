/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.datamodel;

/** 列表选中行：单据主键与分录行主键 */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
