/*
 * Runs a corrective-and-preventive report end to end against in-memory host data. It seeds Store
 * with organizations, a user, a material with a box conversion and three templates, and sets the
 * current user and org on RequestContext. It then opens a new qcqi_correctandprevent form and
 * prints its defaults and step tree, switches template, clicks a step node, fills an anomaly row,
 * and saves and submits. Finally it runs CAPUpdateProgressTask over two stored reports whose
 * planned close times lie either side of now. All seeding comes before FormView.create, since the
 * printed defaults are read straight after creation.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.qmc.qcqi.formplugin.task.CAPUpdateProgressTask;

/**
 * 示例：由 stubs/ 中的平台替身代行平台之职，打开一张新的纠正预防措施报告并操作，再运行进展更新任务。
 * 构建后运行：java -cp target/classes example/QcqiExample.java
 */
public class QcqiExample {
    public static void main(String[] args) {
        // 宿主的数据：组织与部门、当前用户、物料与单位、三个预置模板
        DynamicObject org = Store.put("bos_org", "name", "华东质量中心");
        DynamicObject dept = Store.put("bos_org", "name", "质量部", "parent", org);
        DynamicObject user = Store.put("bos_user", "name", "张三", "dpt", dept);
        // The casts rely on Store handing out Long primary keys; any other key type would throw
        // ClassCastException here.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject piece = Store.put("bd_measureunits", "name", "个");
        DynamicObject box = Store.put("bd_measureunits", "name", "箱");
        DynamicObject bolt = Store.put("bd_material", "name", "螺栓", "baseunit", piece);
        // One box equals 12 pieces: under ImportUtil.countBaseQty, a quantity of 2 boxes would
        // give 2 × 12 / 1 = 24 base pieces.
        Store.put("bd_multimeasureunit", "materialid", bolt, "measureunitid", box, "numerator", 12, "denominator", 1);
        // This enablelot flag is what LotNumberHelper.lotnumberEnable reads to decide whether
        // lotnumber is editable, which the isEnabled check further down prints.
        DynamicObject boltInfo = Store.put("bd_materialinventoryinfo", "masterid", bolt, "enablelot", true);
        DynamicObject template8d = Store.put("qcbd_customtemplet", "number", "JZYFCSMB-000001", "name", "8D模板",
                "selectedstep", "2,3,4,5,6,7,8,9");
        // JZYFCSMB-000002 is the number CorrectAndPrevenUtil.getDefaultTemp looks up, so this
        // nine-step template is the one it returns.
        Store.put("qcbd_customtemplet", "number", "JZYFCSMB-000002", "name", "标准模板", "selectedstep", "1,2,3,4,5,6,7,8,9");
        Store.put("qcbd_customtemplet", "number", "JZYFCSMB-000003", "name", "简易模板", "selectedstep", "3,5,6,8,9");

        // 用户新建报告
        FormView report = FormView.create("qcqi_correctandprevent", new HashMap<>());
        IDataModel model = report.getModel();
        System.out.println("模板: " + ((DynamicObject) model.getValue("templet")).getString("name"));
        System.out.println("已选步骤: " + model.getValue("selectedstep") + " " + model.getValue("selectedstepname"));
        System.out.println("步骤树: " + tree(report));
        System.out.println("计划关闭时间: " + model.getValue("planclosetime") + "，进展: " + model.getValue("progress"));
        System.out.println("发起部门: " + ((DynamicObject) model.getValue("initiatedpt")).getString("name"));

        // 改选 8D 模板，点击步骤树的"描述问题"
        report.typeValue("templet", template8d.getPkValue(), -1);
        System.out.println("8D 步骤: " + tree(report) + "，页签 step2: " + report.getControlMetadata("step2").get("text"));
        report.clickTreeNode("treeviewap", "3");
        System.out.println("显示的步骤: " + shownSteps(model));

        // 录入异常信息，保存并提交
        model.createNewEntryRow("badinfoentry");
        report.typeValue("materialid", boltInfo.getPkValue(), 0);
        // Under ControlUtil.unitCheck the unit picker offers the material's multi-units (box) plus
        // its base unit (piece), which is what the f7 print is meant to show.
        report.typeValue("unit", box.getPkValue(), 0);
        System.out.println("单位可选: " + report.f7("unit", 0) + "，批号可录入: " + report.isEnabled("lotnumber", 0));
        report.operate("save");
        report.operate("submit");
        System.out.println("提交后 新增/删除步骤分录可用: " + report.isEnabled("newentry_step2") + "/"
                + report.isEnabled("deleteentry_step2"));

        // 调度任务：更新未审核报告的进展
        DynamicObject overdue = Store.put("qcqi_correctandprevent", "billno", "CAP-OVERDUE", "planclosetime", daysFromNow(-1));
        DynamicObject onTime = Store.put("qcqi_correctandprevent", "billno", "CAP-ONTIME", "planclosetime", daysFromNow(3));
        new CAPUpdateProgressTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("任务后进展: CAP-OVERDUE=" + Store.load("qcqi_correctandprevent", overdue.getPkValue()).get("progress")
                + "，CAP-ONTIME=" + Store.load("qcqi_correctandprevent", onTime.getPkValue()).get("progress"));
    }

    /**
     * Builds the root text followed by the list of child texts, e.g. a root text then "[a, b]".
     */
    private static String tree(FormView view) {
        TreeNode root = ((TreeView) view.getControl("treeviewap")).getRoot();
        return root.getText() + root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private static List<String> shownSteps(IDataModel model) {
        // Unboxes decide1 to decide9; a null value in any of them would throw
        // NullPointerException.
        return java.util.stream.IntStream.rangeClosed(1, 9).filter(i -> (Boolean) model.getValue("decide" + i))
                .mapToObj(String::valueOf).collect(Collectors.toList());
    }

    /**
     * Calendar.add keeps the time of day and rolls months and years as needed, so -1 means the
     * same clock time yesterday.
     */
    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
