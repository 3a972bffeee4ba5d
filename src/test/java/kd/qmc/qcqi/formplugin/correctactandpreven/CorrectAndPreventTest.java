/*
 * Drives the corrective and preventive action report through the host FormView and the Store. It
 * covers opening a new report, template preview and template changes, the step tree, and how
 * progress follows the planned close time. It also covers the material-driven lot and unit fields,
 * the repeat-problem report from the bill and from the list, locking of step buttons by bill
 * status, copy, import checks, and the scheduled progress task. Each test starts from the TestData
 * login plus the templates, units and materials stored in templates().
 */
package kd.qmc.qcqi.formplugin.correctactandpreven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.qmc.qcqi.TestData;
import kd.qmc.qcqi.formplugin.task.CAPUpdateProgressTask;

/** 纠正预防措施报告：表单、列表与进展更新任务 */
class CorrectAndPreventTest extends TestData {
    private static final String CAP = "qcqi_correctandprevent";
    private DynamicObject template8d;
    private DynamicObject standard;
    private DynamicObject simple;
    private DynamicObject piece;
    private DynamicObject box;
    private DynamicObject kg;
    private DynamicObject boltInfo;
    private DynamicObject nutInfo;
    private DynamicObject problem;
    private DynamicObject supplier;

    /**
     * Runs after TestData.login, so the org, department and user already exist and the Store is
     * empty apart from them.
     */
    @BeforeEach
    void templates() {
        // selectedstep lists the step numbers a template includes. standard has all nine steps,
        // template8d leaves out step 1, and simple keeps only steps 3, 5, 6, 8 and 9.
        template8d = put("qcbd_customtemplet", "number", "JZYFCSMB-000001", "selectedstep", "2,3,4,5,6,7,8,9");
        standard = put("qcbd_customtemplet", "number", "JZYFCSMB-000002", "selectedstep", "1,2,3,4,5,6,7,8,9");
        simple = put("qcbd_customtemplet", "number", "JZYFCSMB-000003", "selectedstep", "3,5,6,8,9");
        piece = put("bd_measureunits", "name", "个");
        box = put("bd_measureunits", "name", "箱");
        kg = put("bd_measureunits", "name", "千克");
        DynamicObject bolt = put("bd_material", "name", "螺栓", "baseunit", piece);
        // One box is 12 pieces (numerator 12 over denominator 1). The import test relies on this:
        // 2 boxes becomes a base quantity of 24.
        put("bd_multimeasureunit", "materialid", bolt, "measureunitid", box, "numerator", 12, "denominator", 1);
        // boltInfo has lot control, so its lot field is editable. nutInfo sets no enablelot, so
        // its lot field is locked.
        boltInfo = put("bd_materialinventoryinfo", "masterid", bolt, "enablelot", true);
        nutInfo = put("bd_materialinventoryinfo", "masterid", put("bd_material", "baseunit", piece));
    }

    /** CAP-1 新建报告：缺省模板、步骤、计划关闭时间、步骤树、页签名、部门 */
    @Test
    void newReportTakesDefaultTemplate() {
        FormView view = FormView.create(CAP, new HashMap<>());
        IDataModel model = view.getModel();
        // A new report with no parameters is expected to take the standard template, whose nine
        // steps give the nine names and the nine tree children checked below.
        assertEquals(id(standard), ((DynamicObject) model.getValue("templet")).getPkValue());
        assertEquals("快速反应,建立团队,描述问题,临时对策,原因分析,纠正措施,效果确认,预防措施,问题关闭",
                model.getValue("selectedstepname"));
        // The planned close time defaults to 15 days from today at midnight.
        assertEquals(LocalDate.now().plusDays(15) + " 00:00:00",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(model.getValue("planclosetime")));
        TreeNode root = root(view);
        assertEquals("步骤", root.getText());
        assertEquals(9, root.getChildren().size());
        assertEquals("快速反应", view.getControlMetadata("step1").get("text").toString());
        assertEquals(id(dept), ((DynamicObject) model.getValue("initiatedpt")).getPkValue());
        // Progress "0" is the not-overdue value, because the default planned close time is in the
        // future.
        assertEquals("0", model.getValue("progress"));
    }

    /** CAP-2 模板预览：用参数 id 的模板，隐藏工具栏按钮 */
    @Test
    void templatePreviewHidesToolbar() {
        // Passing the template id as the "id" parameter opens the form as a preview of that
        // template. Its first tree child is step 2 because template8d has no step 1.
        FormView view = FormView.create(CAP, map("id", id(template8d)));
        assertEquals(id(template8d), ((DynamicObject) view.getModel().getValue("templet")).getPkValue());
        assertEquals("建立团队-D1", root(view).getChildren().get(0).getText());
        assertEquals("建立团队-D1", view.getControlMetadata("step2").get("text").toString());
        assertFalse(view.isVisible("bar_new"));
        assertFalse(view.isVisible("trackup"));
    }

    /** CAP-3 改选模板：步骤重填、多余步骤分录删除、树重建；清空模板时恢复 */
    @Test
    void changeTemplateRefillsSteps() {
        FormView view = FormView.create(CAP, new HashMap<>());
        IDataModel model = view.getModel();
        // One row is added to the step-1 entry and one to the step-3 entry. template8d lacks step
        // 1, so its entry should be emptied while step 3 keeps its row.
        model.createNewEntryRow("entry_step1");
        model.createNewEntryRow("entry_step3");
        view.typeValue("templet", id(template8d), -1);
        assertEquals("2,3,4,5,6,7,8,9", model.getValue("selectedstep"));
        assertEquals("建立团队,描述问题,临时对策,原因分析,纠正措施,效果确认,预防措施,问题关闭",
                model.getValue("selectedstepname"));
        assertEquals(0, model.getEntryRowCount("entry_step1"));
        assertEquals(1, model.getEntryRowCount("entry_step3"));
        assertEquals(8, root(view).getChildren().size());
        // Clearing the template is expected to restore the one chosen before, not leave the field
        // empty.
        view.typeValue("templet", null, -1);
        assertEquals(id(template8d), ((DynamicObject) model.getValue("templet")).getPkValue());
        view.typeValue("templet", id(simple), -1);
        assertEquals(0, model.getEntryRowCount("entry_step3"));
        // Five tree children, one for each step listed in simple.
        assertEquals(5, root(view).getChildren().size());
    }

    /** CAP-4 点击步骤树：只显示该步骤；根节点显示全部已选步骤 */
    @Test
    void clickStepShowsItsSteps() {
        FormView view = FormView.create(CAP, new HashMap<>());
        view.typeValue("templet", id(template8d), -1);
        // Node id "3" ticks only decide3. The root node "0" ticks every step of the current
        // template, which reads back as "23456789" for template8d.
        view.clickTreeNode("treeviewap", "3");
        assertEquals("3", decided(view.getModel()));
        view.clickTreeNode("treeviewap", "0");
        assertEquals("23456789", decided(view.getModel()));
    }

    /** CAP-5 改计划关闭时间：进展重算 */
    @Test
    void planCloseTimeRecomputesProgress() {
        FormView view = FormView.create(CAP, new HashMap<>());
        // A planned close time of yesterday makes progress "1" (overdue). Moving it to tomorrow
        // sets progress back to "0".
        view.typeValue("planclosetime", days(-1), -1);
        assertEquals("1", view.getModel().getValue("progress"));
        view.typeValue("planclosetime", days(1), -1);
        assertEquals("0", view.getModel().getValue("progress"));
    }

    /** 进展：已审核且有实际关闭时间以其为参照（不晚于即超期），否则以当前时间为参照 */
    @Test
    void progressReferenceTime() {
        Date closed = days(-10);
        // Audited with an actual close 10 days ago and a plan 5 days ago: it closed before the
        // plan, so progress is "0". Setting the plan equal to the actual close then gives "1",
        // because closing no earlier than the plan counts as overdue.
        DynamicObject audited = put(CAP, "billstatus", "C", "planclosetime", days(-5), "infactclosetime", closed);
        FormView view = FormView.open(CAP, id(audited));
        assertEquals("0", view.getModel().getValue("progress"));
        view.typeValue("planclosetime", closed, -1);
        assertEquals("1", view.getModel().getValue("progress"));
        // Status B ignores the actual close time and compares the plan with now, and the plan is 5
        // days past, so progress is "1". The audited bill with no actual close time also falls
        // back to now.
        DynamicObject submitted = put(CAP, "billstatus", "B", "planclosetime", days(-5), "infactclosetime", closed);
        assertEquals("1", FormView.open(CAP, id(submitted)).getModel().getValue("progress"));
        DynamicObject open = put(CAP, "billstatus", "C", "planclosetime", days(-5));
        assertEquals("1", FormView.open(CAP, id(open)).getModel().getValue("progress"));
    }

    /** CAP-5b 改组织：部门为委托给该组织的用户部门，否则清空 */
    @Test
    void orgChangeSetsDepartment() {
        FormView view = FormView.create(CAP, new HashMap<>());
        // The new org has no user department under it, so the department is cleared. Switching
        // back to the login org restores dept.
        view.typeValue("org", id(put("bos_org", "name", "组织2")), -1);
        assertNull(view.getModel().getValue("initiatedpt"));
        view.typeValue("org", id(org), -1);
        assertEquals(id(dept), ((DynamicObject) view.getModel().getValue("initiatedpt")).getPkValue());
    }

    /** CAP-6 异常信息物料：批号按物料启用；单位 F7 只列物料的单位，无物料时提示并取消 */
    @Test
    void materialDrivesLotAndUnitF7() {
        FormView view = FormView.create(CAP, new HashMap<>());
        IDataModel model = view.getModel();
        // Three rows are used: row 0 gets the lot-controlled bolt, row 1 gets a lot number and
        // then the non-lot nut, and row 2 has no material.
        for (int i = 0; i < 3; i++) {
            model.createNewEntryRow("badinfoentry");
        }
        view.typeValue("materialid", id(boltInfo), 0);
        assertTrue(view.isEnabled("lotnumber", 0));
        // The unit F7 lists the material's base unit first and then its extra unit from
        // bd_multimeasureunit.
        assertEquals(Arrays.asList(id(piece), id(box)), view.f7("unit", 0));
        view.typeValue("lotnumber", "L1", 1);
        view.typeValue("materialid", id(nutInfo), 1);
        assertFalse(view.isEnabled("lotnumber", 1));
        // Row 1's lot number is cleared when the nut is chosen, because lot control is off.
        assertEquals("", model.getValue("lotnumber", 1));
        // A null F7 result means the picker was cancelled. It leaves exactly one tip.
        assertNull(view.f7("unit", 2));
        assertEquals(Arrays.asList("请选择物料信息。"), view.getTips());
    }

    /** CAP-7 单据上的重复问题：未保存、未选或多选时提示并取消；选一行打开报表 */
    @Test
    void repeatProblemFromBill() {
        FormView view = FormView.create(CAP, new HashMap<>());
        IDataModel model = view.getModel();
        model.createNewEntryRow("badinfoentry");
        view.typeValue("materialid", id(nutInfo), 0);
        model.createNewEntryRow("badinfoentry");
        fillRow(view, 1);
        // Three clicks fail in turn: first because the bill is unsaved, then because no row is
        // selected after saving, then because two rows are selected. The tips are checked in that
        // same order.
        assertFalse(view.clickItem("tbmain", "repeatproblem"));
        view.operate("save");
        assertFalse(view.clickItem("tbmain", "repeatproblem"));
        view.selectRows("badinfoentry", 0, 1);
        assertFalse(view.clickItem("tbmain", "repeatproblem"));
        assertEquals(Arrays.asList("当前单据未保存，无法查询，请保存单据后再查询。", "请选择一行数据。", "只能选择一行数据。"),
                view.getTips());
        view.selectRows("badinfoentry", 1);
        // A single selected row that holds data opens the report. fillRow set the supplier,
        // material, problem and lot number on that row.
        assertTrue(view.clickItem("tbmain", "repeatproblem"));
        assertRepeatReport(view.getShownForms());
    }

    /** CAP-8 提交锁定步骤分录的增删按钮，撤销提交或反审核解锁；打开时仅暂存或流程中可用 */
    @Test
    void submitLocksStepButtons() {
        FormView view = FormView.create(CAP, new HashMap<>());
        // The bill must be saved before it can be submitted. The entry buttons then stay locked
        // until unsubmit, or until audit followed by unaudit.
        view.operate("save");
        view.operate("submit");
        assertFalse(view.isEnabled("newentry_step1"));
        assertFalse(view.isEnabled("deleteentry_step9"));
        view.operate("unsubmit");
        assertTrue(view.isEnabled("newentry_step1"));
        view.operate("submit");
        view.operate("audit");
        view.operate("unaudit");
        assertTrue(view.isEnabled("deleteentry_step9"));
        // A reopened bill with status A has the buttons enabled. Status B has them locked unless
        // Store.startWorkflow has put that bill into a workflow.
        assertTrue(FormView.open(CAP, id(put(CAP, "billstatus", "A"))).isEnabled("newentry_step2"));
        DynamicObject submitted = put(CAP, "billstatus", "B");
        assertFalse(FormView.open(CAP, id(submitted)).isEnabled("newentry_step2"));
        Store.startWorkflow(id(submitted));
        assertTrue(FormView.open(CAP, id(submitted)).isEnabled("newentry_step2"));
    }

    /** CAP-9 只改了计划关闭时间时关闭不询问；改了业务字段则询问 */
    @Test
    void planCloseTimeIsNoBizChange() {
        FormView saved = FormView.create(CAP, new HashMap<>());
        saved.operate("save");
        FormView view = FormView.open(CAP, saved.getModel().getDataEntity().getPkValue());
        view.typeValue("planclosetime", days(3), -1);
        // close returns false when no save prompt is shown. Changing only the planned close time
        // does not count as a business change, but desproblem does.
        assertFalse(view.close());
        view.typeValue("desproblem", "问题", -1);
        assertTrue(view.close());
    }

    /** CAP-10 复制：无物料的行清空单位与基本单位 */
    @Test
    void copyClearsUnitsWithoutMaterial() {
        // Row 0 has a material and row 1 does not. After copy, only row 1 should lose its unit and
        // base unit.
        DynamicObject report = put(CAP, "templet", standard);
        addRow(report, "badinfoentry", "materialid", boltInfo, "unit", box, "baseunit", piece);
        addRow(report, "badinfoentry", "unit", box, "baseunit", piece);
        FormView view = FormView.open(CAP, id(report));
        view.operate("copy");
        IDataModel model = view.getModel();
        assertEquals(id(box), ((DynamicObject) model.getValue("unit", 0)).getPkValue());
        assertNull(model.getValue("unit", 1));
        assertNull(model.getValue("baseunit", 1));
    }

    /** CAP-11 引入：表头问题记在第 0 行，异常信息行的问题记在其行；好行算基本数量，并算进展 */
    @Test
    void importChecksRows() {
        DynamicObject frozen = put("bos_org", "name", "封存部门", "parent", org, "isfreeze", true);
        // The frozen department and the 1899 start date are header errors. The rows then carry a
        // valid box unit, a kilogram unit the bolt does not have, and a negative quantity.
        ImportDataEventArgs args = FormView.importData(CAP, map("initiatedpt", id(frozen),
                "initialdate", year(1899), "planclosetime", days(-1), "badinfoentry", Arrays.asList(
                        map("materialid", id(boltInfo), "unit", id(box), "unqualiqty", 2),
                        map("materialid", id(boltInfo), "unit", id(kg), "unqualiqty", 2),
                        map("materialid", id(boltInfo), "unit", id(piece), "unqualiqty", -1))));
        assertTrue(args.isCancel());
        Map<Integer, List<String>> messages = args.getCancelMessages();
        // Cancel messages are keyed by row index. Header errors land under 0 together with any
        // errors from the first entry row, and here entry row 0 is valid.
        assertEquals(Arrays.asList("发起部门已封存。", "发起时间超出范围。"), messages.get(0));
        assertEquals(Arrays.asList("物料无法选择该单位。"), messages.get(1));
        assertEquals(Arrays.asList("异常信息反馈数量应大于0。"), messages.get(2));
        IDataModel model = ((FormView) args.getSource()).getModel();
        // The valid row gets 2 boxes × 12 = 24 pieces as its base quantity, and progress is still
        // computed (yesterday's plan gives "1") even though the import is cancelled.
        assertEquals(0, model.getEntryRowEntity("badinfoentry", 0).getBigDecimal("baseunqualiqty").compareTo(
                new BigDecimal(24)));
        assertEquals("1", model.getValue("progress"));
    }

    /** 引入：部门未委托、模板不含的步骤内容、计划关闭时间超范围（不算进展）、步骤分录时间记在其行；无误不取消 */
    @Test
    void importHeaderAndStepChecks() {
        DynamicObject outside = put("bos_org", "name", "外部部门");
        // outside has no parent org, so it is not a department of the login org. The 2101 plan
        // date is out of range. desproblem and the second row of entry_step1 carry content for
        // steps template8d does not include.
        ImportDataEventArgs args = FormView.importData(CAP, map("initiatedpt", id(outside),
                "templet", id(template8d), "desproblem", "描述", "planclosetime", year(2101),
                "entry_step1", Arrays.asList(map(), map("fiinishtimefast", year(1899)))));
        Map<Integer, List<String>> messages = args.getCancelMessages();
        assertEquals(Arrays.asList("发起部门不是发起组织委托的行政组织。", "计划关闭时间超出范围。",
                "导入的报告模板不包含步骤：\"简易模板描述问题\"、\"快速反应\"，请清除这些步骤内容，或选择其他匹配的模板。"),
                messages.get(0));
        // The second step-1 row (index 1) has an 1899 finish time, so its message is keyed to 1.
        assertEquals(Arrays.asList("快速反应完成时间超出范围。"), messages.get(1));
        // Progress stays null because the planned close time failed the range check.
        assertNull(((FormView) args.getSource()).getModel().getValue("progress"));
        // A valid planned close time alone gives an import that is not cancelled.
        assertFalse(FormView.importData(CAP, map("planclosetime", days(1))).isCancel());
    }

    /** CAP-12 列表上的重复问题：选一行分录打开报表，未选或多选时提示并取消 */
    @Test
    void repeatProblemFromList() {
        FormView bill = FormView.create(CAP, new HashMap<>());
        bill.getModel().createNewEntryRow("badinfoentry");
        bill.getModel().createNewEntryRow("badinfoentry");
        fillRow(bill, 1);
        bill.operate("save");
        Object billId = bill.getModel().getDataEntity().getPkValue();
        Object rowId = bill.getModel().getEntryRowEntity("badinfoentry", 1).getPkValue();
        FormView list = FormView.openList(CAP, new ListShowParameter());
        assertFalse(list.clickItem("tbmain", "repeatproblem"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // A list row is identified by the bill id plus the id of its badinfoentry row.
        rows.add(new ListSelectedRow(billId, rowId));
        rows.add(new ListSelectedRow(billId, bill.getModel().getEntryRowEntity("badinfoentry", 0).getPkValue()));
        list.selectListRows(rows);
        assertFalse(list.clickItem("tbmain", "repeatproblem"));
        assertEquals(Arrays.asList("请选择一行数据。", "只能选择一行数据。"), list.getTips());
        // Removing the second entry leaves exactly one selected row, which is what the report
        // needs.
        rows.remove(1);
        list.selectListRows(rows);
        assertTrue(list.clickItem("tbmain", "repeatproblem"));
        assertRepeatReport(list.getShownForms());
    }

    /** CAP-13 进展更新任务：未审核的报告按计划关闭时间是否已过更新进展并保存 */
    @Test
    void taskUpdatesProgress() {
        // overdue stores no billstatus and should become "1". onTime is submitted with a future
        // plan and should drop to "0". audited has status C and must keep "0" even though its plan
        // has passed.
        DynamicObject overdue = put(CAP, "planclosetime", days(-1), "progress", "0");
        DynamicObject onTime = put(CAP, "billstatus", "B", "planclosetime", days(1), "progress", "1");
        DynamicObject audited = put(CAP, "billstatus", "C", "planclosetime", days(-1), "progress", "0");
        new CAPUpdateProgressTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1", Store.load(CAP, id(overdue)).get("progress"));
        assertEquals("0", Store.load(CAP, id(onTime)).get("progress"));
        assertEquals("0", Store.load(CAP, id(audited)).get("progress"));
    }

    /** 任务失败：抛 KDException，带出错原因 */
    @Test
    void taskFailureIsKDException() {
        // A plan value that is not a date makes the task fail with a KDException whose message
        // starts with the fixed prefix.
        put(CAP, "planclosetime", "明天");
        KDException e = assertThrows(KDException.class,
                () -> new CAPUpdateProgressTask().execute(RequestContext.get(), new HashMap<>()));
        assertTrue(e.getMessage().startsWith("历史数据修复失败，出错原因："), e.getMessage());
    }

    /** 在第 row 行录入物料、问题类型、供应商与批号 */
    private void fillRow(FormView view, int row) {
        // Each call stores a new problem and supplier in the fields that assertRepeatReport
        // compares, so call it only once per test and before that assertion.
        problem = put("qcbd_unquaproblem", "name", "尺寸");
        supplier = put("bd_supplier", "name", "供应商");
        view.typeValue("materialid", id(boltInfo), row);
        view.typeValue("unqualitype", id(problem), row);
        view.typeValue("supplierid", id(supplier), row);
        view.typeValue("lotnumber", "L2", row);
    }

    private void assertRepeatReport(List<FormShowParameter> shown) {
        assertEquals(1, shown.size());
        assertEquals("qcqi_repeatproblemrpt", shown.get(0).getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.get(0).getOpenStyle().getShowType());
        // This exact map has no customerid or workshop keys, because fillRow sets neither and the
        // helper leaves out zero ids.
        assertEquals(map("isInitQuery", "true", "org", id(org), "materialid", id(boltInfo), "unquaproblem",
                id(problem), "supplierid", id(supplier), "lotnumber", "L2"), shown.get(0).getCustomParams());
    }

    private static TreeNode root(FormView view) {
        return ((TreeView) view.getControl("treeviewap")).getRoot();
    }

    private static String decided(IDataModel model) {
        StringBuilder steps = new StringBuilder();
        // Reads decide1 to decide9 and appends the number of each one that is true. A null flag
        // would throw on unboxing.
        for (int i = 1; i < 10; i++) {
            steps.append((Boolean) model.getValue("decide" + i) ? String.valueOf(i) : "");
        }
        return steps.toString();
    }

    private static Date year(int year) {
        // The month is zero-based, so 5 means 1 June of the given year.
        return new GregorianCalendar(year, 5, 1).getTime();
    }
}
