/*
 * Exercises the review plan bill. The areas are: committee selection filling reviewers, admin-only
 * editing, F7 filters, the track-down guard, the list's single-plan push rule, and the push and
 * draw filters toward the evaluation report. Before each test, org holds managed and org2 holds
 * joined. org3 holds a third committee built with both flags set, which the committee F7 leaves
 * out and whose plans the draw drops. plan() always adds user2 as a reviewer row, and report()
 * links a downstream report in the given status.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.host.Convert;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/** QC评审计划：表单、列表与下推评审报告 */
class QcReviewPlanTest extends ReviewData {
    private DynamicObject org2, org3, managed, joined;

    @BeforeEach
    void committees() {
        org2 = put("bos_org");
        org3 = put("bos_org");
        managed = commit(org, true, false);
        joined = commit(org2, false, false);
        commit(org3, true, true);
    }

    private DynamicObject plan(DynamicObject commit, String status, DynamicObject planOrg) {
        DynamicObject plan = put(PLAN, "org", planOrg, "reviewcommit", commit, "billstatus", status);
        addRow(plan, "reviewentry", "userid", user2);
        return plan;
    }

    /** 计划的下游评审报告 */
    private void report(DynamicObject plan, String status) {
        Store.link(PLAN, id(plan), SCORE, id(put(SCORE, "billstatus", status)));
    }

    /** RP-1 选委员会：评审明细为其有效成员与资质，改选重填 */
    @Test
    void rp1CommitFillsReviewers() {
        FormView view = FormView.create(PLAN, map());
        view.typeValue("reviewcommit", id(managed), -1);
        // Choosing a second committee replaces the reviewer rows instead of adding to them.
        view.typeValue("reviewcommit", id(joined), -1);
        List<DynamicObject> rows = view.getModel().getEntryEntity("reviewentry");
        assertEquals(2, rows.size());
        assertEquals(id(user2), rows.get(1).getDynamicObject("userid").getPkValue());
        assertEquals("高", rows.get(0).get("reviewintelli"));
    }

    /** RP-2 非管理员打开：基本信息、评审信息不可用，按钮隐藏 */
    @Test
    void rp2NonAdminOpensReadOnly() {
        FormView view = FormView.open(PLAN, id(plan(joined, "A", org)));
        assertFalse(view.isEnabled("fs_baseinfo"));
        assertFalse(view.isEnabled("reviewinfo"));
        assertFalse(view.isVisible("bar_save") || view.isVisible("bar_submit") || view.isVisible("barpush"));
        FormView admin = FormView.open(PLAN, id(plan(managed, "A", org)));
        assertTrue(admin.isEnabled("fs_baseinfo") && admin.isVisible("bar_save"));
    }

    /** RP-3 F7：委员会限用户有效所在的；评审人须先选委员会，限其有效成员 */
    @Test
    void rp3F7Filters() {
        FormView view = FormView.create(PLAN, map());
        // The org3 committee does not appear in the committee F7.
        assertEquals(asList(id(managed), id(joined)), view.f7("reviewcommit", -1));
        // Without a committee, the reviewer F7 returns null and shows a tip instead of an
        // unfiltered list.
        assertNull(view.f7("userid", 0));
        assertEquals(singletonList("请选择评审委员会。"), view.getTips());
        view.typeValue("reviewcommit", id(managed), -1);
        assertEquals(asList(id(user), id(user2)), view.f7("userid", 0));
    }

    /** RP-4 非管理员联查下游：报告未审核时表单、列表提示并取消 */
    @Test
    void rp4TrackDownStopsNonAdmin() {
        // The plan is audited but its report is not, and user does not administer joined.
        DynamicObject plan = plan(joined, "C", org);
        report(plan, "B");
        FormView form = FormView.open(PLAN, id(plan));
        assertFalse(form.operate("trackdown"));
        assertEquals(singletonList(TIP), form.getTips());
        FormView list = list(PLAN, plan(joined, "C", org), plan);
        assertFalse(list.operate("trackdown"));
        assertEquals(singletonList(TIP), list.getTips());
    }

    /** 联查下游：管理员、或报告已审核时放行 */
    @Test
    void trackDownPassesAdminOrAuditedReport() {
        // own has an unaudited report but a committee user administers. other is under joined, but
        // its report is audited. Both must pass.
        DynamicObject own = plan(managed, "C", org);
        report(own, "B");
        DynamicObject other = plan(joined, "C", org);
        report(other, "C");
        for (DynamicObject plan : asList(own, other)) {
            assertTrue(FormView.open(PLAN, id(plan)).operate("trackdown"));
            assertTrue(list(PLAN, plan).operate("trackdown"));
        }
    }

    /** RP-5 列表下推多张计划：提示并取消 */
    @Test
    void rp5ListPushesOnePlanOnly() {
        // Selecting two plans in the list makes the push refuse; a single plan passes.
        FormView list = list(PLAN, plan(managed, "C", org), plan(managed, "C", org));
        assertFalse(list.operate("push"));
        assertEquals(singletonList("请选择一条QC评审计划进行关联生成。"), list.getTips());
        assertTrue(list(PLAN, plan(managed, "C", org)).operate("push"));
    }

    /** RP-6 下推：用户非有效委员会管理员的组织的计划被滤掉并提示，带上委员会；选单只取已审核 */
    @Test
    void rp6PushKeepsPlansOfAdmins() {
        // These plans start with no committee. The push fills in the committee that user
        // administers for the plan's org, hence managed below.
        Long audited = id(plan(null, "C", org)), saved = id(plan(null, "B", org));
        // The org2 plan falls under joined, which user does not administer, so it is dropped with
        // NOT_ADMIN.
        Convert push = Convert.run(PLAN, SCORE, ConvertOpType.Push, audited, saved, id(plan(null, "C", org2)));
        assertEquals(asList(audited, saved), push.getPassedIds());
        assertEquals(NOT_ADMIN, push.getMessage());
        assertEquals(id(managed), push.getSourceRows().get(0).get("reviewcommit"));
        assertEquals(id(managed), push.getTargets().get(0).getDynamicObject("reviewcommit").getPkValue());
        // Draw drops saved for not being audited and drops the org3 plan because of its committee,
        // with the same message.
        Convert draw = Convert.run(PLAN, SCORE, ConvertOpType.BeforeDraw, audited, saved, id(plan(null, "C", org3)));
        assertEquals(singletonList(audited), draw.getPassedIds());
        assertEquals(NOT_ADMIN, draw.getMessage());
    }
}
