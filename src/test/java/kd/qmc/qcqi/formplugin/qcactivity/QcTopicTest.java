/*
 * Checks that an audited topic shows award history drawn from audited award bills that name it. It
 * also checks that save refreshes that history, unaudit clears it and copy strips the team rows,
 * all on one open view.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.qmc.qcqi.TestData;

/** QC课题表单 */
class QcTopicTest extends TestData {

    /** TOP-1 已审核课题带出已审核获奖单的获奖历史，保存后刷新，反审核清空；复制清空小组成员 */
    @Test
    void auditedTopicShowsAwards() {
        DynamicObject topic = put("qcqi_qctopicmanage", "billstatus", "C");
        addRow(topic, "qcteamentry", "userid", user);
        DynamicObject honor = put("qcbd_awardhonor");
        Date day = days(-3);
        DynamicObject award = put("qcqi_qcawardmanage", "billno", "JL-1", "name", "年度奖", "awarddate", day,
                "billstatus", "C");
        // This row points at another topic id, so only the second row of JL-1 should match.
        addRow(award, "qcteamentry", "topicid", 1L);
        addRow(award, "qcteamentry", "topicid", topic, "awardhonor", honor, "teamprize", "500", "awardremark", "优秀");
        // JL-2 is not audited (B) and must not appear.
        addRow(put("qcqi_qcawardmanage", "billno", "JL-2", "billstatus", "B"), "qcteamentry", "topicid", topic);
        FormView view = FormView.open("qcqi_qctopicmanage", id(topic));
        DynamicObject row = view.getModel().getEntryRowEntity("awardentry", 0);
        // The fields are joined with "|" so that one assertion pins every column of the history
        // row.
        assertEquals("JL-1|QC获奖管理|年度奖|" + day + "|" + id(honor) + "|500|优秀", row.get("awardbillno") + "|"
                + row.get("billtype") + "|" + row.get("awardname") + "|" + row.get("awarddate") + "|"
                + row.getDynamicObject("awardhonor").getPkValue() + "|" + row.get("teamprize") + "|" + row.get("awardremark"));
        assertEquals(1, view.getModel().getEntryRowCount("awardentry"));
        // JL-3 is added after the view has opened, so it appears only once save refreshes the
        // history.
        addRow(put("qcqi_qcawardmanage", "billno", "JL-3", "billstatus", "C"), "qcteamentry", "topicid", topic);
        view.operate("save");
        assertEquals(2, view.getModel().getEntryRowCount("awardentry"));
        view.operate("unaudit");
        assertEquals(0, view.getModel().getEntryRowCount("awardentry"));
        // Copy runs on the same view, after unaudit.
        view.operate("copy");
        assertEquals(0, view.getModel().getEntryRowCount("qcteamentry"));
    }
}
