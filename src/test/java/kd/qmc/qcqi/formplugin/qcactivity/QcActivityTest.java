/*
 * Drives the QC activity bill through a form-view harness. Each test builds records, creates or
 * opens the form, types values or clicks controls, and then asserts on the model, the control
 * state, tips or push results. The private helpers at the bottom are shared by all tests. team
 * builds a team with member rows, open stores an activity bill from key/value pairs and opens it
 * by id, push runs the conversion to the review plan, and planned gives a new bill with a
 * three-step template selected. user is treated as the current user, and other is a second user
 * rebuilt before every test.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Convert;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.qmc.qcqi.TestData;

/** QC活动：表单与下推 */
class QcActivityTest extends TestData {
    private static final String ACT = "qcqi_qcactpromanage";
    /**
     * Second user, recreated before each test with gender "2" so that its row can be told apart
     * from user's in ACT-2.
     */
    private DynamicObject other;

    @BeforeEach
    void other() {
        other = put("bos_user", "name", "他人", "gender", "2");
    }

    /** ACT-1 选活动模板：每步一行计划，侧边列表为步骤名，首项激活 */
    @Test
    void templateFillsPlan() {
        // Plan rows must follow the template's step order, with one row per step.
        FormView view = planned();
        assertEquals(asList("计划", "实施", "总结"), view.getModel().getEntryEntity("qcmanagentry").stream()
                .map(r -> r.getDynamicObject("activitystep").getString("name")).collect(Collectors.toList()));
        Listbox box = view.getControl("listboxap");
        assertEquals(asList("计划", "实施", "总结"),
                box.getItems().stream().map(ListboxItem::getName).collect(Collectors.toList()));
        // The active item key is read as the row index in string form, so "0" means the first step
        // is active.
        assertEquals("0", box.getActiveItem());
    }

    /** ACT-2 选QC小组：有效成员带出角色、职责与性别 */
    @Test
    void teamFillsMembers() {
        FormView view = FormView.create(ACT, new HashMap<>());
        // team() numbers roles and duties by the member's position in a varargs array that steps
        // by two. user gets r0/d0, the lapsed new user gets r2/d2 and other gets r4/d4. Only the
        // lapsed member is dropped, hence r0d0 and r4d4 below.
        view.typeValue("qcteam", id(team(org, user, false, put("bos_user"), true, other, false)), -1);
        List<String> rows = view.getModel().getEntryEntity("qcteamentry").stream().map(r -> r.getDynamicObject("userid")
                .getPkValue() + r.getString("gender") + r.get("roleval") + r.get("perfduty")).collect(Collectors.toList());
        assertEquals(asList(id(user) + "1r0d0", id(other) + "2r4d4"), rows);
    }

    /** ACT-3 计划完成日期已过为 B；审核单据晚于计划完成为 C，且不算业务变更 */
    @Test
    void planDateSetsProgress() {
        FormView view = FormView.create(ACT, new HashMap<>());
        // A plan completion date one day in the past gives B, even on an unsaved new bill.
        view.typeValue("activitycomp", days(-1), -1);
        assertEquals("B", view.getModel().getValue("activityprog"));
        FormView audited = open("billstatus", "C", "activitycomp", days(-2), "activityactual", days(0));
        assertEquals("C", audited.getModel().getValue("activityprog"));
        // Per the method's comment, recomputing progress on an audited bill must not count as a
        // change, and that is checked through close() returning false.
        assertFalse(audited.close());
    }

    /** ACT-3 规则：计划日当天为 A、已过为 B；审核单据计划日当天完成为 D，次日完成为 C */
    @Test
    void progressBounds() {
        FormView view = FormView.create(ACT, new HashMap<>());
        // A plan date of today gives A.
        view.typeValue("activitycomp", days(0), -1);
        assertEquals("A", view.getModel().getValue("activityprog"));
        assertEquals("B", open("activitycomp", days(-1)).getModel().getValue("activityprog"));
        Timestamp plan = Timestamp.valueOf("2024-03-01 20:00:00");
        // The plan is in the morning and the actual completion that evening, on the same calendar
        // day, which gives D. The comparison therefore ignores the time of day.
        assertEquals("D", open("billstatus", "C", "activitycomp", Timestamp.valueOf("2024-03-01 08:00:00"),
                "activityactual", plan).getModel().getValue("activityprog"));
        // The actual completion is only five hours after the plan but falls on the next day, which
        // gives C.
        assertEquals("C", open("billstatus", "C", "activitycomp", plan,
                "activityactual", Timestamp.valueOf("2024-03-02 01:00:00")).getModel().getValue("activityprog"));
    }

    /** ACT-4 点侧边列表项选中该计划行 */
    @Test
    void listboxSelectsPlanRow() {
        FormView view = planned();
        // Clicking item key "1" must select plan row 1, which ties list item keys to row indexes.
        view.clickListboxItem("listboxap", "1");
        assertArrayEquals(new int[]{1}, ((EntryGrid) view.getControl("qcmanagentry")).getSelectRows());
    }

    /** ACT-5 非有效组员打开：信息面板不可编辑，保存提交等按钮隐藏；有效组员不受限 */
    @Test
    void nonMemberReadOnly() {
        // user is a lapsed member of this team and other is valid, so the current user counts as a
        // non-member.
        FormView view = open("qcteam", team(org, user, true, other, false));
        for (String key : asList("fs_baseinfo", "teaminfo", "actinfo")) {
            assertFalse(view.isEnabled(key));
        }
        for (String key : asList("bar_del", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "barpush")) {
            assertFalse(view.isVisible(key));
        }
        // Here user is a valid second member, so nothing is locked.
        FormView member = open("qcteam", team(org, other, false, user, false));
        assertTrue(member.isEnabled("fs_baseinfo") && member.isVisible("bar_save"));
        DynamicObject noSteps = put("qcbd_activitytemplate");
        // A template with no steps, with user again lapsed, also leaves the activity panel
        // disabled.
        assertFalse(open("qcteam", team(org, user, true), "activitytemplate", noSteps).isEnabled("actinfo"));
    }

    /** ACT-6 QC小组 F7 只列当前用户为有效成员的小组 */
    @Test
    void teamF7OnlyMine() {
        // Of the three teams, only this one has user as a valid member. The next has user lapsed
        // and the last lacks user, so the F7 lists just mine.
        DynamicObject mine = team(org, other, false, user, false);
        team(org, user, true, other, false);
        team(org, other, false);
        assertEquals(asList(id(mine)), FormView.create(ACT, new HashMap<>()).f7("qcteam", -1));
    }

    /** ACT-7 下推：组织无当前用户所在小组的单据被滤掉并提示，源单行带出其组织的小组 */
    @Test
    void pushKeepsTeamOrgs() {
        // org and org2 each have a team with user valid. The middle bill below gets a fresh org
        // with no team and is the one filtered out.
        DynamicObject mine = team(org, user, false), org2 = put("bos_org"), mine2 = team(org2, user, false);
        Long ok = id(put(ACT, "org", org)), ok2 = id(put(ACT, "org", org2));
        Convert convert = push(ConvertOpType.Push, ok, id(put(ACT, "org", put("bos_org"))), ok2);
        assertEquals(asList(ok, ok2), convert.getPassedIds());
        // Source rows line up with the passed ids, so index 1 is the org2 bill and carries mine2.
        assertEquals(id(mine2), convert.getSourceRows().get(1).get("qcteam"));
        assertEquals("当前用户不是有效的QC小组成员，或单据创建组织无QC小组使用权限，无法下推。", convert.getMessage());
        assertEquals(id(mine), convert.getSourceRows().get(0).get("qcteam"));
        // The pushed target keeps the source bill's org.
        assertEquals(id(org), convert.getTargets().get(0).getDynamicObject("org").getPkValue());
    }

    /** ACT-7 规则：组织的小组里用户非成员或已失效，或小组未审核、未启用，都滤掉 */
    @Test
    void pushNeedsValidMember() {
        // Org i pairs with case i: 0 has a valid member, 1 has only other, 2 has user lapsed, 3
        // has team status B and 4 has a disabled team. Only case 0 may pass.
        DynamicObject[] orgs = {org, put("bos_org"), put("bos_org"), put("bos_org"), put("bos_org")};
        team(orgs[0], user, false);
        team(orgs[1], other, false);
        team(orgs[2], user, true, other, false);
        DynamicObject[] off = {team(orgs[3], user, false), team(orgs[4], user, false)};
        off[0].set("status", "B");
        off[1].set("enable", "0");
        // The status and enable edits come after team() has built the records, so they are saved
        // again before the push reads them.
        asList(off).forEach(Store::save);
        Long[] ids = new Long[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = id(put(ACT, "org", orgs[i]));
        }
        assertEquals(asList(ids[0]), push(ConvertOpType.Push, ids).getPassedIds());
    }

    /** ACT-7 规则：选单只取已审核单据 */
    @Test
    void drawTakesAudited() {
        team(org, user, false);
        Long audited = id(put(ACT, "org", org, "billstatus", "C"));
        // BeforeDraw is the pick-from-source path. The B bill is dropped even though its org has a
        // team with user valid.
        Convert convert = push(ConvertOpType.BeforeDraw, audited, id(put(ACT, "org", org, "billstatus", "B")));
        assertEquals(asList(audited), convert.getPassedIds());
    }

    /** 组织的已审核启用小组，成员为 (用户, 是否失效) 对，角色 r序号、职责 d序号 */
    private static DynamicObject team(DynamicObject org, Object... members) {
        // Every team is created audited (C) and enabled (1). Tests that need otherwise change
        // those fields afterwards.
        DynamicObject team = put("qcbd_qcteammanage", "createorg", org, "status", "C", "enable", "1");
        // Members come in (user, lapsed flag) pairs. An odd count would throw an
        // ArrayIndexOutOfBoundsException on members[i + 1].
        for (int i = 0; i < members.length; i += 2) {
            addRow(team, "entryentity", "userid", members[i], "ispersonfail", members[i + 1],
                    "roleval", "r" + i, "perfduty", "d" + i);
        }
        return team;
    }

    private static FormView open(Object... keyValues) {
        return FormView.open(ACT, id(put(ACT, keyValues)));
    }

    private static Convert push(ConvertOpType type, Long... ids) {
        // Every push in this class targets the review plan bill.
        return Convert.run(ACT, "qcqi_qcreviewplan", type, ids);
    }

    /** 新单据选了三步的活动模板 */
    private static FormView planned() {
        DynamicObject template = put("qcbd_activitytemplate");
        for (String step : asList("计划", "实施", "总结")) {
            // Each step becomes a template entry row that points at a newly created step record
            // with that name.
            addRow(template, "entryentity", "stepname", put("qcbd_activitystep", "name", step));
        }
        FormView view = FormView.create(ACT, new HashMap<>());
        // Row -1 sets a header field. Typing the template id is what fills the plan rows and the
        // list box.
        view.typeValue("activitytemplate", id(template), -1);
        return view;
    }
}
