/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;

/**
 * 单据的数据模型：字段按元数据找到所在分录；分录字段不给行号时取分录当前行，子分录在父分录当前行之下。
 * 初始化（beginInit/endInit）之外改变值时记业务变更并触发插件的 propertyChanged。
 */
public class FormModel implements IDataModel {
    private final Metadata metadata;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject bill;
    private int initDepth;

    FormModel(Metadata metadata, FormView view) {
        this.metadata = metadata;
        this.view = view;
    }

    /**
     * 新建：字段取缺省值，主组织为当前组织；单据类型字段（bos_billtype）取库中 billformid 为本表单、
     * isdefault 为 true 的单据类型，没有时为空
     */
    void createNewData() {
        bill = new DynamicObject(metadata.getType());
        bill.set("createtime", new Date());
        long orgId = RequestContext.get().getOrgId();
        if (metadata.hasField("org") && orgId != 0L) {
            bill.set("org", Store.load("bos_org", orgId));
        }
        for (String key : metadata.fieldKeys()) {
            if (metadata.entryOf(key) == null && "bos_billtype".equals(metadata.field(key).getArgument())) {
                List<DynamicObject> types = Store.find("bos_billtype", new QFilter[]{
                        new QFilter("billformid", "=", metadata.getType().getName()), new QFilter("isdefault", "=", true)});
                bill.set(key, types.isEmpty() ? null : types.get(0));
            }
        }
    }

    void setData(DynamicObject bill) {
        this.bill = bill;
        currentRows.clear();
    }

    private DynamicObjectCollection rowsOf(String entryKey, int parentRow) {
        String parent = metadata.parentOf(entryKey);
        if (parent == null) {
            return bill.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = rowsOf(parent, -1);
        int index = parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow;
        return index < 0 ? new DynamicObjectCollection(metadata.entryType(entryKey))
                : parentRows.get(index).getDynamicObjectCollection(entryKey);
    }

    /** 字段所在的数据包：单据头，或分录的某行；没有该行时为 null */
    private DynamicObject owner(String key, int row, int parentRow) {
        String entry = metadata.entryOf(key);
        if (entry == null) {
            return bill;
        }
        DynamicObjectCollection rows = rowsOf(entry, parentRow);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index < 0 || index >= rows.size() ? null : rows.get(index);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row, -1);
        return owner == null ? null : owner.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject target = owner(key, row, parentRow);
        if (target == null) {
            throw new IndexOutOfBoundsException(key + " has no row " + row);
        }
        DynamicProperty property = target.getDynamicObjectType().getProperty(key);
        if ("basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = Store.load(property.getArgument(), value);
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        boolean same = Objects.equals(oldValue, newValue)
                || oldValue != null && newValue != null && QFilter.compare(oldValue, newValue) == 0;
        if (same || initDepth > 0) {
            return;
        }
        target.getDataEntityState().setBizChanged(property.getOrdinal(), true);
        String entry = metadata.entryOf(key);
        String parent = entry == null ? null : metadata.parentOf(entry);
        int rowIndex = entry == null ? -1 : rowsOf(entry, parentRow).indexOf(target);
        int parentIndex = parent == null ? -1 : (parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow);
        view.firePropertyChanged(new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(newValue, oldValue, rowIndex, parentIndex)}));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rowsOf(entryKey, -1);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rowsOf(entryKey, -1).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return rowsOf(entryKey, -1).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rowsOf(entryKey, -1).size();
        return Math.min(currentRows.getOrDefault(entryKey, 0), size - 1);
    }

    /** 宿主：用户点到、选中的行即分录当前行 */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, new DynamicObject(metadata.entryType(entryKey)));
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        row.set("seq", rows.size() + 1);
        rows.add(row);
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public void deleteEntryRow(String entryKey, int row) {
        rowsOf(entryKey, -1).remove(row);
    }

    public void deleteEntryData(String entryKey) {
        rowsOf(entryKey, -1).clear();
    }

    public DynamicObject getDataEntity() {
        return bill;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    /**
     * The platform writes the model's data back to the page cache here; this body is empty because
     * the model stays in memory for the life of its view.
     */
    public void updateCache() {
    }

    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
