package kd.qmc.qcqi.formplugin.correctactandpreven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.qmc.qcqi.TestData;

/** 纠正预防措施报告：表单、列表与进展更新任务 */
class CorrectAndPreventTest extends TestData {
    private DynamicObject template8d;
    private DynamicObject standard;

    @BeforeEach
    void templates() {
        template8d = put("qcbd_customtemplet", "number", "JZYFCSMB-000001", "selectedstep", "2,3,4,5,6,7,8,9");
        standard = put("qcbd_customtemplet", "number", "JZYFCSMB-000002", "selectedstep", "1,2,3,4,5,6,7,8,9");
        put("qcbd_customtemplet", "number", "JZYFCSMB-000003", "selectedstep", "");
    }

    /** CAP-1 新建报告：缺省模板、步骤、步骤树、部门 */
    @Test
    void newReportTakesDefaultTemplate() {
        FormView view = FormView.create("qcqi_correctandprevent", new HashMap<>());
        IDataModel model = view.getModel();
        assertEquals(id(standard), ((DynamicObject) model.getValue("templet")).getPkValue());
        assertEquals("快速反应,建立团队,描述问题,临时对策,原因分析,纠正措施,效果确认,预防措施,问题关闭",
                model.getValue("selectedstepname"));
        TreeNode root = ((TreeView) view.getControl("treeviewap")).getRoot();
        assertEquals(9, root.getChildren().size());
        assertEquals(id(dept), ((DynamicObject) model.getValue("initiatedpt")).getPkValue());
        assertEquals("0", model.getValue("progress"));
    }
}
