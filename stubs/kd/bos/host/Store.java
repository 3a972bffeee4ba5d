/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** 内存数据库：按实体存单据副本，记录下推关联与运行中的工作流 */
public class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    /** 关联：上游 "实体#id" → 下游 "实体#id" */
    private static final Map<String, Set<String>> LINKS = new HashMap<>();
    private static final Set<String> WORKFLOWS = new HashSet<>();
    private static long nextId = 100000L;

    /** 清空数据、关联与工作流 */
    public static synchronized void reset() {
        DATA.clear();
        LINKS.clear();
        WORKFLOWS.clear();
    }

    public static synchronized long newId() {
        // Ids count up from 100001 within this process and reset() does not rewind them, unlike
        // the platform, whose ORM generates its own long ids.
        return ++nextId;
    }

    /** 保存：单据与分录行没有 id 时给 id，存一份副本 */
    public static synchronized void save(DynamicObject bill) {
        assignIds(bill);
        bill.getDataEntityState().setFromDatabase(true);
        bill.getDataEntityState().clearBizChanged();
        DATA.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put((Long) bill.getPkValue(), copy(bill));
    }

    /** 存一条资料（键值对）：没有 id 时给 id，返回所存的对象 */
    public static DynamicObject put(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(Metadata.typeOf(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        save(object);
        return object;
    }

    static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", newId());
        }
        for (DynamicObjectCollection rows : collections(object)) {
            for (DynamicObject row : rows) {
                assignIds(row);
            }
        }
    }

    private static List<DynamicObjectCollection> collections(DynamicObject object) {
        List<DynamicObjectCollection> result = new ArrayList<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                result.add((DynamicObjectCollection) value);
            }
        }
        return result;
    }

    /** 复制单据及其分录；引用的基础资料不复制 */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : new ArrayList<>(source.getDynamicObjectType().getProperties())) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row));
                }
                value = rows;
            }
            target.set(property.getName(), value);
        }
        target.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return target;
    }

    /** 取已存单据的副本；没有时为 null */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = stored(entity).get(toId(id));
        return stored == null ? null : copy(stored);
    }

    static synchronized Map<Long, DynamicObject> stored(String entity) {
        return DATA.getOrDefault(entity, Collections.emptyMap());
    }

    private static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id == null || id.toString().isEmpty() ? null : Long.valueOf(id.toString());
    }

    /** 通过过滤条件的单据副本 */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] match : select(entity, "", filters)) {
            ids.add((Long) ((DynamicObject) match[0]).getPkValue());
        }
        List<DynamicObject> result = new ArrayList<>();
        ids.forEach(id -> result.add(load(entity, id)));
        return result;
    }

    /**
     * 查询：选择项为 "路径" 或 "路径 别名"，行的属性名为别名，基础资料取其 id；
     * 选择项或过滤条件涉及分录时每个分录行一行（没有分录行的单据给一行空分录值）。
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                             String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] match : select(entity, selectFields, filters)) {
            @SuppressWarnings("unchecked")
            Function<String, Object> valueOf = (Function<String, Object>) match[1];
            DynamicObject row = new DynamicObject(rowType);
            for (String item : selectFields.split(",")) {
                String[] words = item.trim().split("\\s+");
                row.set(words[words.length - 1], valueOf.apply(words[0]));
            }
            rows.add(row);
        }
        // Without orderBy, rows come in the order bills were first saved and then in entry-row
        // order, unlike a SQL database queried by the platform, which promises no order without
        // ORDER BY.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort((a, b) -> {
                for (String item : orderBy.split(",")) {
                    String[] words = item.trim().split("\\s+");
                    int sign = QFilter.compare(a.get(words[0]), b.get(words[0]));
                    if (sign != 0) {
                        return words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -sign : sign;
                    }
                }
                return 0;
            });
        }
        return rows;
    }

    /** 通过过滤的 {单据, 取值函数} */
    private static List<Object[]> select(String entity, String selectFields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            if (!item.trim().isEmpty()) {
                paths.add(item.trim().split("\\s+")[0]);
            }
        }
        List<QFilter> all = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                all.add(filter);
                filter.getNests(true).forEach(nest -> all.add(nest.getFilter()));
            }
        }
        all.forEach(filter -> paths.add(filter.getProperty()));
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject bill : stored(entity).values()) {
            String entry = entryOf(bill, paths);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(bill.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject row : entryRows) {
                Function<String, Object> valueOf = path -> {
                    if (entry != null && path.startsWith(entry + ".")) {
                        return row == null ? null : value(row, path.substring(entry.length() + 1));
                    }
                    return value(bill, path);
                };
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (filter == null || filter.test(valueOf));
                }
                if (pass) {
                    result.add(new Object[]{bill, valueOf});
                }
            }
        }
        return result;
    }

    /** 路径首段为分录的那个分录 */
    private static String entryOf(DynamicObject bill, List<String> paths) {
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && bill.getDynamicObjectType().contains(path.substring(0, dot))
                    && bill.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static Object value(DynamicObject object, String path) {
        Object value = object.get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** 记录下推关联 */
    public static synchronized void link(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        LINKS.computeIfAbsent(sourceEntity + "#" + sourceId, k -> new LinkedHashSet<>())
                .add(targetEntity + "#" + targetId);
    }

    /** 沿关联向下（down）或向上找到的全部单据：实体 → id */
    public static synchronized Map<String, HashSet<Long>> track(String entity, Long[] ids, boolean down) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        Set<String> seen = new HashSet<>();
        List<String> todo = new ArrayList<>();
        for (Long id : ids) {
            todo.add(entity + "#" + id);
        }
        while (!todo.isEmpty()) {
            String key = todo.remove(0);
            for (Map.Entry<String, Set<String>> link : LINKS.entrySet()) {
                List<String> next = new ArrayList<>();
                if (down && link.getKey().equals(key)) {
                    next.addAll(link.getValue());
                } else if (!down && link.getValue().contains(key)) {
                    next.add(link.getKey());
                }
                for (String found : next) {
                    if (seen.add(found)) {
                        String[] parts = found.split("#");
                        result.computeIfAbsent(parts[0], k -> new HashSet<>()).add(Long.valueOf(parts[1]));
                        todo.add(found);
                    }
                }
            }
        }
        return result;
    }

    public static synchronized void startWorkflow(Object billId) {
        WORKFLOWS.add(String.valueOf(billId));
    }

    public static synchronized boolean inWorkflow(String billId) {
        return WORKFLOWS.contains(billId);
    }
}
