/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** 动态实体：按属性名存取，取值时做类型转换；带点的名称先找同名属性，再沿引用取值 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), defaultValue((DynamicProperty) property));
        }
    }

    private static Object defaultValue(DynamicProperty property) {
        switch (property.getKind()) {
            case "text":
                return property.getArgument() == null ? "" : property.getArgument();
            case "combo":
                return property.getArgument();
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return false;
            case "entry":
                return new DynamicObjectCollection(property.getEntryType());
            default:
                return null;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return type.contains("id") ? values.get("id") : null;
    }

    public Object get(String name) {
        if (type.contains(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        type.findProperty(name, false);
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.findProperty(name, true);
        values.put(name, convert(property, value));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** 整数、小数、长整型字段按声明类型转换数值 */
    private static Object convert(DynamicProperty property, Object value) {
        String kind = "id".equals(property.getName()) ? "long" : property.getKind();
        if (value == null || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        switch (kind) {
            case "decimal":
                return toDecimal(value);
            case "integer":
                return toDecimal(value).intValue();
            case "long":
                return toDecimal(value).longValue();
            default:
                return value;
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : toDecimal(value).longValue();
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : toDecimal(value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type.isOpen()) {
            value = new DynamicObjectCollection(new DynamicObjectType(type.getName() + "." + name, true));
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
