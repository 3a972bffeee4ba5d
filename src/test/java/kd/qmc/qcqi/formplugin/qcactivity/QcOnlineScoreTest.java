/*
 * Covers the online score bill. The areas are: building standard rows and locking the form on
 * open, live calculation of the total and grade, the track-up and open-activity operations, and
 * the list's row filter and order. Before each test, org gets two committees, managed and joined,
 * which the tests treat as administered and not administered by user. Bills come from online(),
 * upstream() hangs an evaluation report above a bill through Store.link, and status() reopens a
 * bill to read the operation status the form chose.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

/** QC在线评分：表单与列表 */
class QcOnlineScoreTest extends ReviewData {
    private DynamicObject managed, joined;

    @BeforeEach
    void committees() {
        managed = commit(org, true, false);
        joined = commit(org, false, false);
    }

    private DynamicObject online(DynamicObject reviewer, DynamicObject commit, String scoreava) {
        return put(ONLINE, "reviewstandard", standard, "scorescheme", scheme, "reviewuserid", reviewer,
                "reviewcommit", commit, "scoreava", scoreava);
    }

    /** 评分单的上游评审报告 */
    private DynamicObject upstream(DynamicObject online, String status) {
        DynamicObject report = put(SCORE, "billstatus", status);
        // The link runs from report to online score, which makes the report upstream of the score.
        Store.link(SCORE, id(report), ONLINE, id(online));
        return report;
    }

    private static OperationStatus status(DynamicObject bill) {
        return FormView.open(ONLINE, id(bill)).getFormShowParameter().getStatus();
    }

    /** OS-1 打开：标准明细取自评审标准；评分无效或非本人评审时只读 */
    @Test
    void os1OpenBuildsStandardRows() {
        DynamicObject own = online(user, joined, "A");
        List<DynamicObject> rows = FormView.open(ONLINE, id(own)).getModel().getEntryEntity("standardentry");
        // Row values come from the shared review standard fixture, in its order.
        assertEquals(2, rows.size());
        assertEquals("成果", rows.get(1).get("reviewtype"));
        assertEquals(40, rows.get(1).get("standardvalue"));
        assertEquals("查阅", rows.get(0).get("reviewmethed"));
        assertEquals(OperationStatus.EDIT, status(own));
        // scoreava B by itself makes user's own bill view-only.
        assertEquals(OperationStatus.VIEW, status(online(user, joined, "B")));
        // Administering the committee does not grant editing: another reviewer's bill stays VIEW.
        assertEquals(OperationStatus.VIEW, status(online(user2, managed, "A")));
    }

    /** OS-2 评分得总分与等级，超标准分值提示；录入总分清空评分，0 取首个等级；无评分方案仍得总分 */
    @Test
    void os2ScoresGiveTotalAndGrade() {
        DynamicObject score = online(user, managed, "A");
        FormView view = FormView.open(ONLINE, id(score));
        IDataModel model = view.getModel();
        // Row 0 gets 50 and row 1 gets 30, so the total is 80, which falls in grades[2]. Since 79
        // below gives grades[1], 80 is where that grade starts.
        view.typeValue("reviewscore", 50, 0);
        view.typeValue("reviewscore", 30, 1);
        assertEquals(new BigDecimal("80"), model.getValue("reviewcount"));
        assertEquals(grades[2], pk(model.getValue("scoregrade")));
        // Row 1's standard value is 40, so 45 raises the tip.
        view.typeValue("reviewscore", 45, 1);
        assertEquals(singletonList("“评分”应小于“标准分值”。"), view.getTips());
        view.operate("save");
        view = FormView.open(ONLINE, id(score));
        model = view.getModel();
        // Typing the total directly resets the item scores to zero.
        view.typeValue("reviewcount", 79, -1);
        assertEquals(BigDecimal.ZERO, model.getValue("reviewscore", 1));
        assertEquals(grades[1], pk(model.getValue("scoregrade")));
        // A zero total still picks the first grade instead of leaving the grade empty.
        view.typeValue("reviewcount", 0, -1);
        assertEquals(grades[0], pk(model.getValue("scoregrade")));
        // A bill without a score scheme still sums its item scores.
        view = FormView.open(ONLINE, id(put(ONLINE, "reviewstandard", standard, "reviewuserid", user)));
        view.typeValue("reviewscore", 50, 0);
        assertEquals(new BigDecimal("50"), view.getModel().getValue("reviewcount"));
    }

    /** OS-3 非管理员联查上游：报告未审核时表单、列表提示并取消 */
    @Test
    void os3TrackUpStopsNonAdmin() {
        DynamicObject score = online(user, joined, "A");
        // The upstream report's status B is unaudited, and user does not administer joined.
        upstream(score, "B");
        FormView form = FormView.open(ONLINE, id(score));
        assertFalse(form.operate("trackup"));
        assertEquals(singletonList(TIP), form.getTips());
        // The list holds a second bill next to score, and the operation is still refused.
        FormView list = list(ONLINE, online(user, joined, "A"), score);
        assertFalse(list.operate("trackup"));
        assertEquals(singletonList(TIP), list.getTips());
    }

    /** 联查上游：管理员、或报告已审核时放行 */
    @Test
    void trackUpPassesAdminOrAuditedReport() {
        // own is another reviewer's bill in a committee user manages, with an unaudited report.
        // other is user's bill in joined with an audited report. Either condition alone lets
        // track-up through.
        DynamicObject own = online(user2, managed, "A");
        upstream(own, "B");
        DynamicObject other = online(user, joined, "A");
        upstream(other, "C");
        for (DynamicObject score : asList(own, other)) {
            assertTrue(FormView.open(ONLINE, id(score)).operate("trackup"));
            assertTrue(list(ONLINE, score).operate("trackup"));
        }
    }

    /** OS-4 打开QC活动：上游活动在新页签查看 */
    @Test
    void os4OpensUpstreamActivity() {
        Long activity = id(put("qcqi_qcactpromanage")), plan = id(put("qcqi_qcreviewplan"));
        DynamicObject score = online(user, managed, "A");
        // The chain runs activity, plan, report, then this score, so openqcact has to walk three
        // links up.
        Store.link("qcqi_qcactpromanage", activity, "qcqi_qcreviewplan", plan);
        Store.link("qcqi_qcreviewplan", plan, SCORE, id(upstream(score, "C")));
        FormView view = FormView.open(ONLINE, id(score));
        assertTrue(view.operate("openqcact"));
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("qcqi_qcactpromanage", shown.getFormId());
        assertEquals(activity, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    /** OS-5 列表：本人的及所管委员会的，按创建时间倒序、单号 */
    @Test
    void os5ListShowsOwnAndAdministered() {
        Date earlier = days(-2), later = days(-1);
        // Of the four bills, only user2's bill in joined is left out. administered is the newest.
        // The two earlier bills of user tie on createtime and fall back to bill number, 1 before
        // 2.
        Long own = id(put(ONLINE, "reviewuserid", user, "reviewcommit", joined, "createtime", earlier, "billno", "2"));
        Long administered = id(put(ONLINE, "reviewuserid", user2, "reviewcommit", managed, "createtime", later));
        // user2's bill in a committee user does not manage, which must not appear in the list.
        put(ONLINE, "reviewuserid", user2, "reviewcommit", joined, "createtime", later);
        Long ownFirst = id(put(ONLINE, "reviewuserid", user, "createtime", earlier, "billno", "1"));
        assertEquals(asList(administered, ownFirst, own),
                FormView.openList(ONLINE, new ListShowParameter()).listRows());
    }
}
