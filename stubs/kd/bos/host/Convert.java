/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/**
 * 单据转换（下推、选单）：按 metadata/convert.rules 的规则取源单、建目标单并记下关联。
 * 规则键 "源单>目标单" 为转换插件；".rows" 源单分录（每行一条源单行），".entry" 目标单分录，
 * ".split" 分单字段，".map"、".entrymap" 为 "源字段 目标字段" 的表头、分录映射。
 */
public class Convert {
    private final List<Long> passedIds = new ArrayList<>();
    private final List<DynamicObject> sourceRows = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message;

    /** 执行转换，返回通过的源单、提示、源单行与生成的目标单（已给 id，未保存） */
    public static Convert run(String source, String target, ConvertOpType opType, Long... ids) {
        Map<String, String> rule = new HashMap<>();
        String prefix = source + ">" + target;
        for (String[] line : Metadata.readLines("metadata/convert.rules")) {
            if (line[0].replace(" ", "").startsWith(prefix)) {
                rule.put(line[0].replace(" ", "").substring(prefix.length()), line[1]);
            }
        }
        AbstractConvertPlugIn plugin;
        try {
            plugin = (AbstractConvertPlugIn) Class.forName(rule.get("")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.initialize(Metadata.typeOf(source), opType);
        List<ListSelectedRow> selected = new ArrayList<>();
        for (Long id : ids) {
            selected.add(new ListSelectedRow(id, null));
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        plugin.beforeBuildRowCondition(condition);
        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        filters.add(new QFilter("id", "in", Arrays.asList(ids)));
        Convert result = new Convert();
        result.message = condition.getCustFilterDesc();
        Metadata sourceMeta = Metadata.of(source);
        DynamicObjectType rowType = new DynamicObjectType(source, true);
        for (DynamicObject bill : Store.find(source, filters.toArray(new QFilter[0]))) {
            result.passedIds.add((Long) bill.getPkValue());
            String rows = rule.get(".rows");
            for (DynamicObject entryRow : rows == null ? Arrays.asList((DynamicObject) null)
                    : bill.getDynamicObjectCollection(rows)) {
                DynamicObject row = new DynamicObject(rowType);
                copyFields(bill, row);
                if (entryRow != null) {
                    copyFields(entryRow, row);
                    row.set("id", bill.getPkValue());
                    row.set("entryid", entryRow.getPkValue());
                }
                result.sourceRows.add(row);
            }
        }
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        for (IDataEntityProperty property : rowType.getProperties()) {
            properties.put(property.getName(), (DynamicProperty) property);
        }
        plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(result.sourceRows, properties));
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : result.sourceRows) {
            String group = row.get("id") + "/" + (rule.get(".split") == null ? "" : row.get(rule.get(".split")))
                    + (rule.get(".rows") != null && rule.get(".entry") == null ? "/" + row.get("entryid") : "");
            DynamicObject bill = groups.get(group);
            if (bill == null) {
                bill = new DynamicObject(Metadata.typeOf(target));
                map(sourceMeta, row, bill, rule.get(".map"));
                groups.put(group, bill);
                set.add(target, new ExtendedDataEntity(bill));
            }
            DynamicObject targetRow = bill;
            if (rule.get(".entry") != null) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(rule.get(".entry"));
                targetRow = new DynamicObject(entry.getDynamicObjectType());
                targetRow.set("seq", entry.size() + 1);
                entry.add(targetRow);
                map(sourceMeta, row, targetRow, rule.get(".entrymap"));
            }
            setSource(targetRow, "srcbillid", row.get("id"));
            setSource(targetRow, "srcbillentryid", row.get("entryid"));
        }
        plugin.afterConvert(new AfterConvertEventArgs(set));
        for (Map.Entry<String, DynamicObject> group : groups.entrySet()) {
            Store.assignIds(group.getValue());
            Store.link(source, group.getKey().split("/")[0], target, group.getValue().getPkValue());
        }
        result.targets.addAll(groups.values());
        return result;
    }

    /** 源单行：单据头或分录行的字段，基础资料取 id，不含分录 */
    private static void copyFields(DynamicObject from, DynamicObject row) {
        for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
            Object value = from.get(property.getName());
            if (!(value instanceof DynamicObjectCollection)) {
                row.set(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    /** 按映射把源单行的值写到目标，源字段为基础资料时取其资料 */
    private static void map(Metadata sourceMeta, DynamicObject row, DynamicObject target, String mapping) {
        for (String pair : mapping == null ? new String[0] : mapping.split(",")) {
            String[] names = pair.trim().split("\\s+");
            Object value = row.get(names[0]);
            DynamicProperty field = sourceMeta.field(names[0]);
            if (value != null && field != null && "basedata".equals(field.getKind())) {
                value = Store.load(field.getArgument(), value);
            }
            target.set(names[1], value);
        }
    }

    private static void setSource(DynamicObject target, String name, Object value) {
        if (value != null && (target.getDynamicObjectType().isOpen() || target.getDynamicObjectType().contains(name))) {
            target.set(name, value);
        }
    }

    public List<Long> getPassedIds() {
        return passedIds;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }
}
