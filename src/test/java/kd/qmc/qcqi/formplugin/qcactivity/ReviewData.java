/*
 * Gives QC review tests a shared fixture: before each test it builds a second user, a score scheme
 * whose three grade rows split 1 to 100 into bands, and a review standard with two weighted rows.
 * Tests then call commit to add a review committee for an organisation, and list to open a list
 * view with bills selected.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.qmc.qcqi.TestData;

/** QC评审测试的数据：评分方案（1-59、60-79、80-100 三档）、两项评审标准、评审委员会 */
abstract class ReviewData extends TestData {
    static final String PLAN = "qcqi_qcreviewplan";
    static final String SCORE = "qcqi_qcountscore";
    static final String ONLINE = "qcqi_qconlinescore";
    static final String TIP = "QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。";
    static final String NOT_ADMIN = "当前用户不具备有效的评审委员会管理员身份，或单据创建组织无评审委员会使用权限，无法进行下推操作。";
    protected DynamicObject user2;
    protected DynamicObject scheme;
    protected DynamicObject standard;
    /**
     * Grade ids by band: index 0 is 1–59, index 1 is 60–79, index 2 is 80–100.
     */
    protected final Long[] grades = new Long[3];

    @BeforeEach
    void reviewData() {
        user2 = put("bos_user");
        scheme = put("qcbd_scorescheme");
        // Each band runs from bounds[i] to bounds[i + 1] - 1, so 101 closes the last band at 100;
        // for example, i = 1 gives 60 to 79.
        int[] bounds = {1, 60, 80, 101};
        for (int i = 0; i < 3; i++) {
            DynamicObject grade = put("qcbd_scoregrade");
            grades[i] = id(grade);
            addRow(scheme, "entryentity", "startvalue", bounds[i], "endvalue", bounds[i + 1] - 1, "scoregrade", grade);
        }
        standard = put("qcbd_reviewstandard");
        // The two standard rows weigh 60 and 40, which add up to 100.
        addRow(standard, "entryentity", "reviewtype", "课题", "standardvalue", 60, "reviewitem", "选题",
                "reviewmethed", "查阅", "reviewstandard", "合理");
        addRow(standard, "entryentity", "reviewtype", "成果", "standardvalue", 40, "reviewitem", "效果",
                "reviewmethed", "现场", "reviewstandard", "达标");
    }

    /** 委员会：当前用户（是否管理员、是否失效）、有效评委 user2、失效的管理员 */
    protected DynamicObject commit(DynamicObject createOrg, boolean admin, boolean failed) {
        DynamicObject c = put("qcbd_reviewcommit", "createorg", createOrg, "status", "C", "enable", "1");
        // Only this row's admin and failed flags follow the arguments; the other two rows are
        // always the same.
        addRow(c, "entryentity", "userid", user, "ispersonfail", failed, "isadmin", admin, "reviewintelli", "高");
        addRow(c, "entryentity", "userid", user2, "ispersonfail", false, "isadmin", false);
        addRow(c, "entryentity", "userid", put("bos_user"), "ispersonfail", true, "isadmin", true);
        return c;
    }

    /** 打开列表并选中这些单据 */
    protected static FormView list(String formId, DynamicObject... bills) {
        FormView list = FormView.openList(formId, new ListShowParameter());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : bills) {
            // The entry key is null, so each row selects a whole bill by its primary key.
            rows.add(new ListSelectedRow(bill.getPkValue(), null));
        }
        list.selectListRows(rows);
        return list;
    }

    protected static Object pk(Object basedata) {
        return ((DynamicObject) basedata).getPkValue();
    }
}
