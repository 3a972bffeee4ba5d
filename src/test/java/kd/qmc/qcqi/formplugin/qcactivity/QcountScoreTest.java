/*
 * Tests the evaluation report. The areas are: per-reviewer scoring rows, totals and grades, the
 * average over valid reviewers, resets when a total is typed, the push from a plan that saves at
 * once, syncing validity down to online scores, the list link guard and the push filters. Each
 * report comes from report(), with three reviewer rows whose totals are 0, 60 and 10 and whose
 * validity is A, A and B, so only the first two count toward an average. Committees managed,
 * joined and lapsed are rebuilt in org before each test. assertEquals on BigDecimal compares scale
 * as well, so totals are pinned at scale 0 and averages at two decimals.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Convert;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** QC评审报告：表单、列表与下推在线评分 */
class QcountScoreTest extends ReviewData {
    private DynamicObject managed, joined, lapsed;

    @BeforeEach
    void committees() {
        managed = commit(org, true, false);
        joined = commit(org, false, false);
        // Built with both flags set. Push and draw treat its reports like those of a committee
        // that user does not administer.
        lapsed = commit(org, true, true);
    }

    /** 报告：评审人合计 0（有效）、60（有效）、10（无效） */
    private DynamicObject report(DynamicObject commit, String status) {
        DynamicObject r = put(SCORE, "reviewcommit", commit, "reviewstandard", standard,
                "scorescheme", scheme, "billstatus", status);
        addRow(r, "reviewentry", "reviewuserid", user, "scoreava", "A", "revcount", 0);
        addRow(r, "reviewentry", "reviewuserid", user2, "scoreava", "A", "revcount", 60);
        addRow(r, "reviewentry", "reviewuserid", put("bos_user"), "scoreava", "B", "revcount", 10);
        return r;
    }

    /** CS-1 打开：各评审人生成评分明细，非管理员不可修改，选中首行，类型 B 重算平均分 */
    @Test
    void cs1OpenBuildsScoringRows() {
        DynamicObject r = report(joined, "A");
        r.set("scoretype", "B");
        // Row 0's total becomes 60, so the average of the valid rows is (60 + 60) / 2 = 60.00.
        r.getDynamicObjectCollection("reviewentry").get(0).set("revcount", 60);
        // Saved again so that opening reads the edited type and total.
        Store.save(r);
        FormView view = FormView.open(SCORE, id(r));
        IDataModel model = view.getModel();
        // Every reviewer row, the invalid one included, gets the standard's two items.
        for (DynamicObject row : model.getEntryEntity("reviewentry")) {
            List<DynamicObject> items = row.getDynamicObjectCollection("subentryentity");
            assertEquals(asList("选题", "效果"), items.stream().map(i -> i.get("reviewitem")).collect(Collectors.toList()));
            assertEquals("达标", items.get(1).get("streviewstandard"));
        }
        assertFalse(view.isEnabled("bar_modify"));
        assertArrayEquals(new int[]{0}, ((EntryGrid) view.getControl("reviewentry")).getSelectRows());
        assertEquals(new BigDecimal("60.00"), model.getValue("reviewcount"));
        assertEquals(grades[1], pk(model.getValue("scoregrade")));
    }

    /** CS-2 录入评分：评审人合计与等级、有效评审人平均分与等级；超标准分值提示 */
    @Test
    void cs2ItemScoresGiveTotals() {
        FormView view = FormView.open(SCORE, id(report(managed, "A")));
        IDataModel model = view.getModel();
        assertTrue(view.isEnabled("bar_modify"));
        // Items of 50 and 35 on row 0 give 85 and grades[2]. The average is (85 + 60) / 2 = 72.50,
        // which is in grades[1].
        view.typeValue("reviewscore", 50, 0);
        view.typeValue("reviewscore", 35, 1);
        assertEquals(new BigDecimal("85"), model.getValue("revcount", 0));
        assertEquals(grades[2], pk(model.getValue("pscoregrade", 0)));
        assertEquals(new BigDecimal("72.50"), model.getValue("reviewcount"));
        assertEquals(grades[1], pk(model.getValue("scoregrade")));
        // 45 exceeds item 1's standard value, so it is rejected and the total stays 85.
        view.typeValue("reviewscore", 45, 1);
        assertEquals(singletonList("“评分”应小于“标准分值”。"), view.getTips());
        assertEquals(new BigDecimal("85"), model.getValue("revcount", 0));
    }

    /** 等级区间含起止值；平均分只计有效（A）评审人 */
    @Test
    void gradeBoundsAndValidAverage() {
        FormView view = FormView.open(SCORE, id(report(managed, "A")));
        IDataModel model = view.getModel();
        // 合计、其等级、平均分（无效行不计）、平均分等级
        Object[][] cases = {{58, 0, "59.00", 0}, {60, 1, "60.00", 1}, {79, 1, "69.50", 1}, {80, 2, "70.00", 1}};
        // Row 0's total is typed directly, and the average adds row 1's 60 and halves the sum: 79
        // gives 69.50. Totals change grade at 60 and at 80, and a 59.00 average stays in
        // grades[0].
        for (Object[] c : cases) {
            view.typeValue("revcount", c[0], 0);
            assertEquals(grades[(int) c[1]], pk(model.getValue("pscoregrade", 0)));
            assertEquals(new BigDecimal((String) c[2]), model.getValue("reviewcount"));
            assertEquals(grades[(int) c[3]], pk(model.getValue("scoregrade")));
        }
    }

    /** 无评分方案：类型 B 打开、录入评分仍得合计与平均分 */
    @Test
    void noSchemeStillTotals() {
        DynamicObject r = report(managed, "A");
        r.set("scorescheme", null);
        r.set("scoretype", "B");
        Store.save(r);
        FormView view = FormView.open(SCORE, id(r));
        // Opening with type B recomputes the average (0 + 60) / 2 = 30.00 even without a scheme.
        assertEquals(new BigDecimal("30.00"), view.getModel().getValue("reviewcount"));
        // An item score of 50 on row 0 makes its total 50 and the average (50 + 60) / 2 = 55.00.
        view.typeValue("reviewscore", 50, 0);
        assertEquals(new BigDecimal("50"), view.getModel().getValue("revcount", 0));
        assertEquals(new BigDecimal("55.00"), view.getModel().getValue("reviewcount"));
    }

    /** CS-3 录入评审人合计：评分清零，0 取首个等级；改有效性重算平均分 */
    @Test
    void cs3TotalTypedResetsItems() {
        DynamicObject r = report(managed, "A");
        FormView view = FormView.open(SCORE, id(r));
        // A zero total still gets the first grade.
        view.typeValue("revcount", 0, 0);
        assertEquals(grades[0], pk(view.getModel().getValue("pscoregrade", 0)));
        // An item score is saved so that the reopened bill has a non-zero item to reset.
        view.typeValue("reviewscore", 50, 0);
        view.operate("save");
        view = FormView.open(SCORE, id(r));
        IDataModel model = view.getModel();
        // Typing 70 zeroes row 0's item score and gives grades[1].
        view.typeValue("revcount", 70, 0);
        assertEquals(BigDecimal.ZERO, model.getValue("reviewscore", 0));
        assertEquals(grades[1], pk(model.getValue("pscoregrade", 0)));
        // With row 1 invalid, only row 0 counts, giving 70.00.
        view.typeValue("scoreava", "B", 1);
        assertEquals(new BigDecimal("70.00"), model.getValue("reviewcount"));
        // Row 2 is already B, so no row is valid now, and the average is a plain zero with the
        // first grade.
        view.typeValue("scoreava", "B", 0);
        assertEquals(BigDecimal.ZERO, model.getValue("reviewcount"));
        assertEquals(grades[0], pk(model.getValue("scoregrade")));
    }

    /** CS-4 计划下推的未保存报告：清空等级、保存刷新，类型 B 为每个评审人下推并保存在线评分 */
    @Test
    void cs4PushedReportSavesAtOnce() {
        // Holds the pk of the last pushed report, the type B one, for the track check at the end.
        Object report = null;
        for (String type : asList("A", "B")) {
            DynamicObject plan = put(PLAN, "org", org, "billstatus", "C", "reviewstandard", standard,
                    "scorescheme", scheme, "scoretype", type);
            addRow(plan, "reviewentry", "userid", user);
            addRow(plan, "reviewentry", "userid", user2);
            DynamicObject pushed = Convert.run(PLAN, SCORE, ConvertOpType.Push, id(plan)).getTargets().get(0);
            // A grade is set on the unsaved target to check that showing the form clears it.
            pushed.set("scoregrade", put("qcbd_scoregrade"));
            FormView view = FormView.show(SCORE, pushed);
            // Showing the form has already stored the report, with the grade cleared.
            assertNull(Store.load(SCORE, pushed.getPkValue()).get("scoregrade"));
            // Type A reports run save and refresh; type B reports also run pushandsave.
            assertEquals(asList("save", "refresh", "pushandsave").subList(0, type.equals("B") ? 3 : 2),
                    view.getOperations());
            report = pushed.getPkValue();
        }
        // Only the type B pass pushes online scores, one per plan reviewer, in row order.
        List<DynamicObject> online = Store.find(ONLINE, new QFilter[0]);
        assertEquals(asList(id(user), id(user2)), online.stream().map(o -> pk(o.get("reviewuserid")))
                .collect(Collectors.toList()));
        Long[] ids = online.stream().map(o -> (Long) o.getPkValue()).toArray(Long[]::new);
        // Tracking those scores upstream leads back to the type B report alone.
        assertEquals(singleton(report), Store.track(ONLINE, ids, false).get(SCORE));
    }

    /** CS-5 保存：下游在线评分取对应行的有效性 */
    @Test
    void cs5SaveSyncsOnlineScores() {
        DynamicObject r = report(managed, "A");
        // One online score is produced per reviewer row, in row order. They are saved so that
        // later loads can read them.
        List<DynamicObject> online = Convert.run(SCORE, ONLINE, ConvertOpType.Push, id(r)).getTargets();
        online.forEach(Store::save);
        FormView view = FormView.open(SCORE, id(r));
        // Row 0 becomes invalid and the fixture's invalid row 2 becomes valid. Save then copies
        // each row's flag to its score.
        view.typeValue("scoreava", "B", 0);
        view.typeValue("scoreava", "A", 2);
        view.operate("save");
        assertEquals(asList("B", "A", "A"), online.stream()
                .map(o -> Store.load(ONLINE, o.getPkValue()).get("scoreava")).collect(Collectors.toList()));
    }

    /** CS-6 列表：非管理员点未审核报告的单号提示并取消 */
    @Test
    void cs6NonAdminOpensAuditedOnly() {
        FormView list = FormView.openList(SCORE, new ListShowParameter());
        // user does not administer joined, so clicking the link of its unaudited (B) report is
        // refused.
        assertFalse(list.clickHyperLink("billno", id(report(joined, "B"))));
        assertEquals(singletonList(TIP), list.getTips());
        assertTrue(list.clickHyperLink("billno", id(report(joined, "C"))));
    }

    /** CS-7 下推：用户不管理其委员会（或已失效）的报告被滤掉并提示；选单只取已审核 */
    @Test
    void cs7PushKeepsReportsOfAdmins() {
        // Reports of managed pass the push whether audited or not. The joined report is dropped
        // with NOT_ADMIN.
        Long audited = id(report(managed, "C")), saved = id(report(managed, "B"));
        Convert push = Convert.run(SCORE, ONLINE, ConvertOpType.Push, audited, saved, id(report(joined, "C")));
        assertEquals(asList(audited, saved), push.getPassedIds());
        assertEquals(NOT_ADMIN, push.getMessage());
        // Draw drops saved for not being audited and drops the lapsed committee's report, with the
        // same message.
        Convert draw = Convert.run(SCORE, ONLINE, ConvertOpType.BeforeDraw, audited, saved, id(report(lapsed, "C")));
        assertEquals(singletonList(audited), draw.getPassedIds());
        assertEquals(NOT_ADMIN, draw.getMessage());
    }
}
