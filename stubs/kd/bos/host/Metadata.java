/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 表单元数据：读 classpath 下的 metadata/表单标识.form，每行 "字段 = 类型 [参数]"，
 * "分录.字段"、"分录.子分录.字段" 为分录字段；@form、@list 为注册的插件，@controls 为非字段控件，
 * @filters 为列表常用过滤列，@pushandsave 为操作 pushandsave 下推并保存的目标单。
 * 单据自带 id、billno、billstatus（缺省 A）、createtime，分录行自带 id、seq。
 * 没有元数据的实体（基础资料等）是开放类型。
 */
public class Metadata {
    private static final Map<String, Metadata> FORMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> OPEN_TYPES = new HashMap<>();

    private final DynamicObjectType type;
    /** 字段标识 → 所在分录（单据头为 null） */
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    /** 分录标识 → 父分录（单据体为 null） */
    private final Map<String, String> entryParent = new LinkedHashMap<>();
    private final Map<String, DynamicProperty> fields = new HashMap<>();
    private final Map<String, List<String>> settings = new HashMap<>();

    private Metadata(String formId, List<String[]> lines) {
        type = new DynamicObjectType(formId, false);
        Map<String, DynamicObjectType> types = new HashMap<>();
        types.put("", type);
        addField("", "id", "long");
        addField("", "billno", "text");
        addField("", "billstatus", "combo A");
        addField("", "createtime", "date");
        for (String[] line : lines) {
            if (line[0].startsWith("@")) {
                settings.put(line[0], split(line[1]));
                continue;
            }
            int dot = line[0].lastIndexOf('.');
            String owner = dot < 0 ? "" : line[0].substring(line[0].lastIndexOf('.', dot - 1) + 1, dot);
            String name = line[0].substring(dot + 1);
            DynamicProperty property = addField(owner, name, line[1]);
            if (property.getKind().equals("entry")) {
                DynamicObjectType rowType = new DynamicObjectType(name, false);
                property.setEntryType(rowType);
                entryParent.put(name, owner.isEmpty() ? null : owner);
                types.put(name, rowType);
                addField(name, "id", "long");
                addField(name, "seq", "integer");
            }
        }
    }

    private DynamicProperty addField(String owner, String name, String definition) {
        String[] parts = definition.trim().split("\\s+", 2);
        DynamicObjectType ownerType = owner.isEmpty() ? type : entryType(owner);
        DynamicProperty property = ownerType.addProperty(name, parts[0], parts.length > 1 ? parts[1] : null);
        if (!fieldEntry.containsKey(name)) {
            fieldEntry.put(name, owner.isEmpty() ? null : owner);
            fields.put(name, property);
        }
        return property;
    }

    private static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** 表单的元数据；没有元数据时为 null */
    public static synchronized Metadata of(String formId) {
        if (!FORMS.containsKey(formId)) {
            FORMS.put(formId, load(formId));
        }
        return FORMS.get(formId);
    }

    private static Metadata load(String formId) {
        List<String[]> lines = readLines("metadata/" + formId + ".form");
        return lines == null ? null : new Metadata(formId, lines);
    }

    /** 读 "键 = 值" 的行，保持顺序；资源不存在时为 null */
    static List<String[]> readLines(String resource) {
        InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (!line.trim().startsWith("#") && eq > 0) {
                    lines.add(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    /** 实体的类型：有元数据的表单为严格类型，其余为共用的开放类型 */
    public static synchronized DynamicObjectType typeOf(String entity) {
        Metadata metadata = of(entity);
        if (metadata != null) {
            return metadata.type;
        }
        return OPEN_TYPES.computeIfAbsent(entity, name -> new DynamicObjectType(name, true));
    }

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObjectType entryType(String entryKey) {
        return fields.get(entryKey).getEntryType();
    }

    public DynamicProperty field(String key) {
        return fields.get(key);
    }

    public boolean hasField(String key) {
        return fields.containsKey(key);
    }

    /** 字段所在的分录，单据头字段为 null */
    public String entryOf(String key) {
        return fieldEntry.get(key);
    }

    public String parentOf(String entryKey) {
        return entryParent.get(entryKey);
    }

    public List<String> fieldKeys() {
        return new ArrayList<>(fieldEntry.keySet());
    }

    public List<String> setting(String key) {
        return settings.getOrDefault(key, Collections.emptyList());
    }
}
