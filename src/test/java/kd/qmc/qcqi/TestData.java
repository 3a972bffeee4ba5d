/*
 * Base class for the tests. Before each test it resets the in-memory Store and stores an org, a
 * department under that org, and a user in that department. It then sets that user and org on the
 * request context. Subclasses build their data with the helpers here: store an entity from
 * key/value pairs, append an entry row and re-save, read a primary key, build an ordered map, and
 * get a date relative to now.
 */
package kd.qmc.qcqi;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/**
 * 测试的数据基类：每个测试前清空内存数据库，存一个组织及其部门、当前用户（在该部门）并登录。
 */
public abstract class TestData {
    protected DynamicObject org;
    protected DynamicObject dept;
    protected DynamicObject user;

    @BeforeEach
    void login() {
        // The reset must come first, or data stored by an earlier test would still be visible to
        // this one.
        Store.reset();
        org = put("bos_org", "name", "组织");
        dept = put("bos_org", "name", "部门", "parent", org);
        user = put("bos_user", "name", "用户", "dpt", dept, "gender", "1");
        RequestContext.get().setCurrUserId(id(user));
        RequestContext.get().setOrgId(id(org));
    }

    protected static DynamicObject put(String entity, Object... keyValues) {
        return Store.put(entity, keyValues);
    }

    /** 给已存的资料或单据加一行分录并重存 */
    protected static DynamicObject addRow(DynamicObject owner, String entry, Object... keyValues) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        // keyValues alternates a String key with its value. An odd length throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
        // The owner is re-saved after the add so the Store holds the new row.
        Store.save(owner);
        return row;
    }

    protected static Long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }

    protected static Map<String, Object> map(Object... keyValues) {
        // LinkedHashMap keeps the insertion order, which matters when a test reads the keys back
        // in order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** 今天起 days 天后的此刻 */
    protected static Date days(int days) {
        // Keeps the current time of day. For example, days(-1) is yesterday at this moment, not
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
