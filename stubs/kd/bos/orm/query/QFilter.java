/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 过滤条件：属性、比较符、值，以及依次以 and / or 连接的嵌套条件。
 * 替身的数据库按 test 求值，值像数据库那样宽松比较。
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (includeChildren) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    /** 求值：valueOf 给出属性路径的值 */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = match(valueOf.apply(property));
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(valueOf);
            result = "and".equals(nest.op) ? result && next : result || next;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "in":
                return values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            // Comparators other than in, not in, =, != and <> fall into an ordering test here, so
            // in this stub "like" acts as a less-than comparison, unlike the platform, where like
            // is a pattern match done by the database query.
            default:
                Integer sign = actual == null || value == null ? null : compare(actual, value);
                if (sign == null) {
                    return false;
                }
                return cp.startsWith(">") ? sign > 0 || cp.equals(">=") && sign == 0
                        : sign < 0 || cp.equals("<=") && sign == 0;
        }
    }

    private Collection<?> values() {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /** 宽松比较：数值按值，字符与布尔按 "1"/"0"，基础资料按主键，日期按时间；相等为 0 */
    public static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 嵌套条件 */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
