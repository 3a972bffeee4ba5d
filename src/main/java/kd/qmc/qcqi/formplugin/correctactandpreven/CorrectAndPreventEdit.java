/*
 * Drives the edit form of a corrective and preventive action report, whose visible step panels
 * come from a chosen template's comma-separated "selectedstep" list. The constructor builds fixed
 * step-name maps: generic names for steps 1 to 9, plus an alternative labelled set registered
 * under one template number. On new data and on template change, the template's steps are copied
 * into the bill, panel captions are rewritten, a step tree is rebuilt and the "decide1".."decide9"
 * flags are set to show the matching panels. Other handlers keep the plan close date and progress
 * filled, filter the unit F7 by material, lock the step-row buttons by status or workflow, and
 * open a repeat-problem report for an entry row.
 */
package kd.qmc.qcqi.formplugin.correctactandpreven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.common.util.DeptSetUtil;
import kd.qmc.qcqi.business.helper.ProblemNoticeRptHelper;
import kd.qmc.qcqi.common.utils.CommonUtil;
import kd.qmc.qcqi.common.utils.CorrectAndPrevenUtil;

/**
 * 纠正措施及预防措施报告 表单插件
 */
public class CorrectAndPreventEdit extends AbstractBillPlugIn implements BeforeF7SelectListener,
        TreeNodeClickListener, EntryGridBindDataListener {
    /**
     * Step numbers whose "decide" flags showStep sets; ids outside this list, such as "5.1" or the
     * root "0", never change a flag.
     */
    private static final String[] SELECTEDSTEPNUMS = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Add and delete row button keys for the nine step entries; lockButton and afterDoOperation
     * always enable or disable all of them together.
     */
    private static final String[] NEWORDELROW = {"newentry_step1", "deleteentry_step1", "newentry_step2"
            , "deleteentry_step2", "newentry_step3", "deleteentry_step3", "newentry_step4",
            "deleteentry_step4", "newentry_step5", "deleteentry_step5", "newentry_step6", "deleteentry_step6",
            "newentry_step7", "deleteentry_step7", "newentry_step8", "deleteentry_step8", "newentry_step9",
            "deleteentry_step9"};
    /**
     * getSelectName writes this before every name, so the joined text starts with one extra comma
     * that fillSelectStep strips.
     */
    private static final char DOUHAO = ',';

    /**
     * Each setter fills the map created by its field initializer and returns that same instance,
     * so each assignment leaves the field on the filled map.
     */
    public CorrectAndPreventEdit() {
        this.stepMap = this.setStepmap();
        this.panelMap = this.setPanelMap();
        this.stepMap8D = this.setStepMap8d();
        this.panelMap8D = this.setPanelMap8d();
        this.temStepMap = this.setTemStepMap();
        this.temPanelMap = this.setTemPanelMap();
    }


    /**
     * Step number "1".."9" to localized generic step name; used for tree labels when the template
     * has no own map, and always for the selectedstepname text.
     */
    private Map<String, String> stepMap = new HashMap<>(9);

    private Map<String, String> setStepmap() {
        this.stepMap.put("1", ResManager.loadKDString("快速反应", "CorrectAndPrevenConst_0", "qmc-qcqi-common"));
        this.stepMap.put("2", ResManager.loadKDString("建立团队", "CorrectAndPrevenConst_1", "qmc-qcqi-common"));
        this.stepMap.put("3", ResManager.loadKDString("描述问题", "CorrectAndPrevenConst_2", "qmc-qcqi-common"));
        this.stepMap.put("4", ResManager.loadKDString("临时对策", "CorrectAndPrevenConst_3", "qmc-qcqi-common"));
        this.stepMap.put("5", ResManager.loadKDString("原因分析", "CorrectAndPrevenConst_4", "qmc-qcqi-common"));
        this.stepMap.put("6", ResManager.loadKDString("纠正措施", "CorrectAndPrevenConst_5", "qmc-qcqi-common"));
        this.stepMap.put("7", ResManager.loadKDString("效果确认", "CorrectAndPrevenConst_6", "qmc-qcqi-common"));
        this.stepMap.put("8", ResManager.loadKDString("预防措施", "CorrectAndPrevenConst_7", "qmc-qcqi-common"));
        this.stepMap.put("9", ResManager.loadKDString("问题关闭", "CorrectAndPrevenConst_8", "qmc-qcqi-common"));
        return this.stepMap;
    }

    /**
     * Read-only view over the live map, so callers cannot add or replace step names.
     */
    public Map<String, String> getStepMap() {
        return Collections.unmodifiableMap(this.stepMap);
    }

    /**
     * Keys are the panel control keys "step1".."step9" whose captions setPanelName rewrites.
     */
    private Map<String, String> panelMap = new HashMap<>(9);

    private Map<String, String> setPanelMap() {
        this.panelMap.put("step1", ResManager.loadKDString("快速反应", "CorrectAndPrevenConst_0", "qmc-qcqi-common"));
        this.panelMap.put("step2", ResManager.loadKDString("建立团队", "CorrectAndPrevenConst_1", "qmc-qcqi-common"));
        this.panelMap.put("step3", ResManager.loadKDString("描述问题", "CorrectAndPrevenConst_2", "qmc-qcqi-common"));
        this.panelMap.put("step4", ResManager.loadKDString("临时对策", "CorrectAndPrevenConst_3", "qmc-qcqi-common"));
        this.panelMap.put("step5", ResManager.loadKDString("原因分析", "CorrectAndPrevenConst_4", "qmc-qcqi-common"));
        this.panelMap.put("step6", ResManager.loadKDString("纠正措施", "CorrectAndPrevenConst_5", "qmc-qcqi-common"));
        this.panelMap.put("step7", ResManager.loadKDString("效果确认", "CorrectAndPrevenConst_6", "qmc-qcqi-common"));
        this.panelMap.put("step8", ResManager.loadKDString("预防措施", "CorrectAndPrevenConst_7", "qmc-qcqi-common"));
        this.panelMap.put("step9", ResManager.loadKDString("问题关闭", "CorrectAndPrevenConst_8", "qmc-qcqi-common"));
        return this.panelMap;
    }

    public Map<String, String> getPanelMap() {
        return Collections.unmodifiableMap(this.panelMap);
    }


    /**
     * Labelled names for steps 2 to 9 only; this map has no entry for step "1".
     */
    private Map<String, String> stepMap8D = new HashMap<>(9);

    private Map<String, String> setStepMap8d() {
        this.stepMap8D.put("2", ResManager.loadKDString("建立团队-D1", "CorrectAndPrevenConst_9", "qmc-qcqi-common"));
        this.stepMap8D.put("3", ResManager.loadKDString("描述问题-D2", "CorrectAndPrevenConst_10", "qmc-qcqi-common"));
        this.stepMap8D.put("4", ResManager.loadKDString("临时对策-D3", "CorrectAndPrevenConst_11", "qmc-qcqi-common"));
        this.stepMap8D.put("5", ResManager.loadKDString("原因分析-D4", "CorrectAndPrevenConst_12", "qmc-qcqi-common"));
        this.stepMap8D.put("6", ResManager.loadKDString("纠正措施-D5", "CorrectAndPrevenConst_13", "qmc-qcqi-common"));
        this.stepMap8D.put("7", ResManager.loadKDString("效果确认-D6", "CorrectAndPrevenConst_14", "qmc-qcqi-common"));
        this.stepMap8D.put("8", ResManager.loadKDString("预防措施-D7", "CorrectAndPrevenConst_15", "qmc-qcqi-common"));
        this.stepMap8D.put("9", ResManager.loadKDString("问题关闭-D8", "CorrectAndPrevenConst_16", "qmc-qcqi-common"));
        return this.stepMap8D;
    }


    /**
     * Has no "step1" key, so when this map is chosen setPanelName leaves the step1 panel caption
     * unchanged.
     */
    private Map<String, String> panelMap8D = new HashMap<>(9);

    private Map<String, String> setPanelMap8d() {

        this.panelMap8D.put("step2", ResManager.loadKDString("建立团队-D1", "CorrectAndPrevenConst_9", "qmc-qcqi-common"));
        this.panelMap8D.put("step3", ResManager.loadKDString("描述问题-D2", "CorrectAndPrevenConst_10", "qmc-qcqi-common"));
        this.panelMap8D.put("step4", ResManager.loadKDString("临时对策-D3", "CorrectAndPrevenConst_11", "qmc-qcqi-common"));
        this.panelMap8D.put("step5", ResManager.loadKDString("原因分析-D4", "CorrectAndPrevenConst_12", "qmc-qcqi-common"));
        this.panelMap8D.put("step6", ResManager.loadKDString("纠正措施-D5", "CorrectAndPrevenConst_13", "qmc-qcqi-common"));
        this.panelMap8D.put("step7", ResManager.loadKDString("效果确认-D6", "CorrectAndPrevenConst_14", "qmc-qcqi-common"));
        this.panelMap8D.put("step8", ResManager.loadKDString("预防措施-D7", "CorrectAndPrevenConst_15", "qmc-qcqi-common"));
        this.panelMap8D.put("step9", ResManager.loadKDString("问题关闭-D8", "CorrectAndPrevenConst_16", "qmc-qcqi-common"));
        return this.panelMap8D;
    }

    /**
     * Template number to tree label map; only one template number is registered, and every other
     * template falls back to getStepMap.
     */
    private Map<String, Map<String, String>> temStepMap = new HashMap<>(1);

    private Map<String, Map<String, String>> setTemStepMap() {
        this.temStepMap.put("JZYFCSMB-000001", stepMap8D);
        return this.temStepMap;
    }

    public Map<String, Map<String, String>> getTemStepMap() {
        return Collections.unmodifiableMap(this.temStepMap);
    }

    /**
     * Template number to panel caption map, keyed the same way as temStepMap, with the same
     * fallback to getPanelMap.
     */
    private Map<String, Map<String, String>> temPanelMap = new HashMap<>(1);

    private Map<String, Map<String, String>> setTemPanelMap() {
        this.temPanelMap.put("JZYFCSMB-000001", panelMap8D);
        return this.temPanelMap;
    }

    public Map<String, Map<String, String>> getTemPanelMap() {
        return Collections.unmodifiableMap(this.temPanelMap);
    }


    @Override
    public void initialize() {
        super.initialize();
        // Registering the grid's bind listener makes entryGridBindData run for the bad-info entry;
        // forms without that grid skip it.
        EntryGrid matEntryGrid = this.getView().getControl("badinfoentry");
        if (matEntryGrid != null) {
            matEntryGrid.addDataBindListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added for three fields, but beforeF7Select acts only on "unit"; org and
        // initiatedpt selections pass through unchanged.
        addF7Listener(this, "org", "initiatedpt", "unit");
        TreeView treeView = this.getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        addItemClickListeners("tbmain");
    }

    /**
     * 为基础资料F7控件注册选择前监听。
     *
     * @param form:    支持过滤的插件对象
     * @param f7Name： 基础资料控件
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Keys with no control on the form are skipped silently.
        for (String str : f7Name) {
            BasedataEdit basedataEdit = this.getView().getControl(str);
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(form);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> paramsMap = showParameter.getCustomParams();
        // A custom "id" parameter, when present, is taken as the primary key of a
        // qcbd_customtemplet record; the form then hides its editing, saving, workflow and print
        // buttons.
        Long id = (Long) paramsMap.get("id");
        DynamicObject templet;
        if (StringUtils.isNotBlank(id)) {
            templet = BusinessDataServiceHelper.loadSingle(id, "qcbd_customtemplet");
            this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_del", "bar_save",
                    "bar_modify", "bar_submit", "bar_audit", "bar_submitandnew", "bar_print",
                    "bar_more", "draw", "trackup");
        } else {
            // Without that parameter the bill starts from the default template.
            templet = CorrectAndPrevenUtil.getDefaultTemp();
        }
        // Only the id is stored; the model resolves it into the template reference that later
        // handlers read back.
        dataModel.setValue("templet", templet.getLong("id"));
        this.fillSelectStep(this.getModel(), templet);
        DynamicObject bizOrgDynamicObject = (DynamicObject) this.getModel().getValue("org");
        // Derives the initiating department from the org already on the new bill.
        DeptSetUtil.changeBizOrg(this.getModel(), bizOrgDynamicObject, "initiatedpt");
    }

    /**
     * Runs for new and loaded bills alike, so every bill leaves it with a template, captions, a
     * tree, a plan date, a progress value and locked buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject templet = (DynamicObject) this.getModel().getValue("templet");
        if (Objects.isNull(templet)) {
            //补充缺省模板
            templet = CorrectAndPrevenUtil.getDefaultTemp();
            this.getModel().setValue("templet", templet.getLong("id"));
        }
        String templetNumber = templet.getString("number");
        this.setPanelName(templetNumber);
        TreeView tv = this.getView().getControl("treeviewap");
        // isInit true focuses the root and shows the panel of every selected whole-number step.
        this.initTreeNode(tv, true, false);
        this.initPlanDateAndProgress(this.getModel());
        this.lockButton();
        //绑定后锁定批号控件
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("badinfoentry");
        if (!entrys.isEmpty()) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject materialInfo = (DynamicObject) entrys.get(i).get("materialid");
                // Lot number controls are disabled for every existing row on bind; propertyChanged
                // re-enables a row when its material changes.
                LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), materialInfo, i,
                        Boolean.FALSE);
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        // Rows copied without a material get their unit and base unit cleared, so no row keeps
        // units without a material.
        int size = model.getEntryEntity("badinfoentry").size();
        for (int i = 0; i < size; i++) {
            if (Objects.isNull(model.getValue("materialid", i))) {
                model.setValue("unit", null, i);
                model.setValue("baseunit", null, i);
            }
        }
    }

    /**
     * 监听按钮事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IDataModel model = this.getModel();
        //重复问题按钮点击事件
        if ("repeatproblem".equals(evt.getItemKey())) {
            // The report needs a saved bill: if no qcqi_correctandprevent record exists for this
            // primary key, a tip is shown and the click is cancelled, so itemClick opens nothing.
            boolean exists = QueryServiceHelper.exists("qcqi_correctandprevent", model.getDataEntity().getPkValue());
            if (!exists) {
                String tips = ResManager.loadKDString("当前单据未保存，无法查询，请保存单据后再查询。", "ProblemNoticeBillPlugin_0", "qmc-qcqi-formplugin");
                this.getView().showTipNotification(tips);
                evt.setCancel(true);
                return;
            }
            //根据选中的行判断
            EntryGrid grid = this.getControl("badinfoentry");
            // Only the count of selected rows is passed; the helper decides from it whether to
            // warn or cancel.
            int selectRow = grid.getSelectRows().length;
            ProblemNoticeRptHelper.showTips(evt, this.getView(), selectRow);
        }
    }

    /**
     * 监听按钮事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("repeatproblem".equals(evt.getItemKey())) {
            //读取当前选中行，
            int rowIndex = this.getModel().getEntryCurrentRowIndex("badinfoentry");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("badinfoentry", rowIndex);
            ReportShowParameter reportShowParameter = showRepeatRpt(dataEntity, entryRowEntity);
            this.getView().showForm(reportShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After submit the buttons are re-evaluated by status and workflow; after unaudit or
        // unsubmit the step-row buttons are enabled with no further check.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.lockButton();
        } else if ("unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            this.getView().setEnable(true, NEWORDELROW);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //属性名
        String name = e.getProperty().getName();
        //状态取得
        ChangeData[] changeSet = e.getChangeSet();
        // Each change in the set is handled in turn, but the "return" statements in the templet
        // and planclosetime branches leave the whole method, so later changes in the set are not
        // processed.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            switch (name) {
                case "org":
                    DeptSetUtil.changeBizOrg(this.getModel(), newValue, "initiatedpt");
                    break;
                case "templet":
                    //模板不允许清空，清空时恢复原值
                    if (Objects.isNull(newValue)) {
                        this.getModel().beginInit();
                        this.getModel().setValue("templet", oldValue);
                        this.getModel().endInit();
                        this.getModel().updateCache();
                        this.getView().updateView("templet");
                        return;
                    }
                    // The new template is read back from the model, not from newValue, before its
                    // steps and captions are applied.
                    DynamicObject templet = (DynamicObject) this.getModel().getValue("templet");
                    this.fillSelectStep(this.getModel(), templet);
                    String number = templet.getString("number");
                    this.setPanelName(number);
                    //删除新模板中不再包含的步骤分录
                    this.deleteEntryMore(newValue, oldValue);
                    // isUpdate true replaces the displayed tree, focuses its root and re-applies
                    // the panel flags.
                    this.initTreeNode(this.getView().getControl("treeviewap"), false, true);
                    break;
                case "planclosetime":
                    String status = (String) this.getModel().getValue("billstatus");
                    //计划关闭
                    Date planClose = (Date) this.getModel().getValue("planclosetime");
                    // With no plan date there is nothing to compare, so progress is left unchanged
                    // and the method returns.
                    if (Objects.isNull(planClose)) {
                        return;
                    }
                    Date infactClose = (Date) this.getModel().getValue("infactclosetime");
                    //计算进展
                    String progress = CorrectAndPrevenUtil.computeProgress(status, planClose, infactClose);
                    this.getModel().setValue("progress", progress);
                    break;
                case "materialid":
                    DynamicObject material = (DynamicObject) newValue;
                    // Passing TRUE enables the lot number control for the edited row, unlike the
                    // FALSE used for every row in afterBindData.
                    LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), material, rowIndex, Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 基础资料事件监听器
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();

        // Only the unit field gets a filter; other registered fields open their F7 unfiltered.
        if (StringUtils.equals(fieldKey, "unit")) {
            unitF7Evt(event, showParameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //计划关闭时间为自动赋值，关闭时不视为业务变更
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = billObj.getDataEntityState();
        DataEntityPropertyCollection dataEntityProperties = billObj.getDataEntityType().getProperties();
        IDataEntityProperty property = dataEntityProperties.get("planclosetime");
        dataEntityState.setBizChanged(property.getOrdinal(), false);
        e.setSkipNoField(true);
    }

    /**
     * 锁定按钮
     */
    private void lockButton() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Row buttons are enabled when the bill's workflow is in process or its status is "A"; for
        // example status "B" with no running workflow disables all eighteen buttons.
        boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getString("id"));
        String status = (String) this.getModel().getValue("billstatus");
        //检测到工作流运行中直接进入解锁状态
        this.getView().setEnable(inProcess || "A".equals(status), NEWORDELROW);
    }

    /**
     * 初始化计划关闭日期和进展
     */
    private void initPlanDateAndProgress(IDataModel model) {
        // Only an empty plan date is filled: today at 00:00:00 plus 15 days, so a bill created at
        // 14:30 on the 10th gets the 25th at midnight; milliseconds are not reset.
        if (Objects.isNull(model.getValue("planclosetime"))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            //往后加15天
            calendar.add(Calendar.DATE, 15);
            Date plnclosetime = calendar.getTime();
            CommonUtil.initValue(this.getModel(), this.getView(), "planclosetime", plnclosetime);
        }
        //计算进展
        if (Objects.isNull(model.getValue("progress"))) {
            String status = (String) this.getModel().getValue("billstatus");
            //计划关闭
            Date planClose = (Date) this.getModel().getValue("planclosetime");
            Date infactClose = (Date) this.getModel().getValue("infactclosetime");
            String progress = CorrectAndPrevenUtil.computeProgress(status, planClose, infactClose);
            CommonUtil.initValue(this.getModel(), this.getView(), "progress", progress);
        }
    }

    /**
     * 写入模板已选步骤及步骤名称
     */
    private void fillSelectStep(IDataModel dataModel, DynamicObject templet) {
        // The template's step string is copied as-is, including any fractional steps.
        String selectedstep = templet.getString("selectedstep");
        dataModel.setValue("selectedstep", selectedstep);
        StringBuilder selectedstepname = this.getSelectName(selectedstep);
        // For steps "1,3" the builder holds ",name1,name3" and substring(1) yields "name1,name3";
        // it needs at least one step among "1".."9", since substring(1) throws on an empty
        // builder.
        dataModel.setValue("selectedstepname", selectedstepname.substring(1));
    }

    /**
     * 单位F7过滤：仅可选物料的多计量单位和基本单位
     */
    private void unitF7Evt(BeforeF7SelectEvent event, ListShowParameter showParameter) {
        // Reads materialid without a row index; its material master decides which units are
        // offered.
        DynamicObject matCfg = (DynamicObject) this.getModel().getValue("materialid");
        DynamicObject mat = Objects.nonNull(matCfg) ? matCfg.getDynamicObject("masterid") : null;
        if (null != mat) {
            DynamicObject baseunit = mat.getDynamicObject("baseunit");
            // Allowed units are the material's multi-measure units plus its base unit, added to
            // the F7 list filter as an "in" condition on id.
            QFilter qFilter = new QFilter("materialid", "=", mat.get("id"));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
            List<Long> unitIds = dynamicObjects.stream().map(o -> o.getLong("measureunitid")).collect(Collectors.toList());
            unitIds.add(baseunit.getLong("id"));
            qFilter = new QFilter("id", "in", unitIds);
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else {
            // Without a material the user is told to pick one and the F7 is cancelled.
            getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "CorrectAndPreventEdit_0", "qmc-qcqi-formplugin"));
            event.setCancel(true);
        }
    }

    /**
     * 设置步骤名
     */
    private void setPanelName(String templetNumber) {
        // A template with its own non-empty caption map uses it; every other template uses the
        // generic "step1".."step9" captions.
        Map<String, String> panelMap = CollectionUtils.isEmpty(this.getTemPanelMap().get(templetNumber)) ?
                this.getPanelMap() : this.getTemPanelMap().get(templetNumber);
        panelMap.forEach(this::setPanelName);
    }

    /**
     * 实际设置步骤名
     *
     * @param key  步骤索引
     * @param name 步骤名称
     */
    private void setPanelName(String key, String name) {
        Map<String, Object> map = new HashMap<>(1);
        // The caption is sent to the control's metadata as a LocaleString under "text".
        map.put("text", new LocaleString(name));
        this.getView().updateControlMetadata(key, map);
    }

    /**
     * 拼接步骤名
     *
     * @param selectedstep 步骤索引
     */
    private StringBuilder getSelectName(String selectedstep) {
        StringBuilder selectedstepname = new StringBuilder();
        // Names are appended in the map's iteration order, not in the order of the selectedstep
        // string.
        for (Map.Entry<String, String> entry : this.getStepMap().entrySet()) {
            // Keys are matched as whole strings, so fractional steps such as "5.1" never add a
            // name.
            if (Arrays.asList(selectedstep.split(",")).contains(entry.getKey())) {
                selectedstepname.append(DOUHAO);
                selectedstepname.append(entry.getValue());
            }
        }
        return selectedstepname;
    }

    private TreeNode initTreeNode(TreeView tv, boolean isInit, boolean isUpdate) {
        // Builds a fresh tree under root id "0" on every call; callers use it either to display or
        // only to look up nodes.
        String rootId = "0";
        TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("步骤", "CorrectAndPreventEdit_1", "qmc-qcqi-formplugin"), true);
        rootNode.setIsOpened(true);
        rootNode.setColor("black");
        DynamicObject templet = (DynamicObject) this.getModel().getValue("templet");
        String selectedstep = templet.getString("selectedstep");
        List<String> selectedstepNums = Arrays.asList(selectedstep.split(","));
        // Steps are parsed as numbers and sorted numerically, so "10" follows "9" and a parent
        // sorts before its fractional children: "1,5,5.1,3" gives 1.0, 3.0, 5.0, 5.1.
        List<Double> stepDoubleList = selectedstepNums.stream().map(Double::parseDouble).sorted().
                collect(Collectors.toList());
        String templetNumber = templet.getString("number");
        // Labels come from the template's own map if it has one, otherwise from the generic step
        // names.
        Map<String, String> stepmap = CollectionUtils.isEmpty(this.getTemStepMap().get(templetNumber)) ?
                this.getStepMap() : this.getTemStepMap().get(templetNumber);
        for (Double step : stepDoubleList) {
            // A whole-number step becomes a direct child of the root with an id such as "5" from
            // intValue, matching the map keys.
            if (step.equals(Math.rint(step))) {
                String id = String.valueOf(step.intValue());
                TreeNode treeNode = new TreeNode(rootId, id, stepmap.get(id), false);
                treeNode.setIsOpened(true);
                treeNode.setColor("black");
                rootNode.addChild(treeNode);
            } else {
                double stepDouble = Math.floor(step);
                // A fractional step is attached under the node of its integer part, for example
                // "5.1" under "5", so that integer step must also be selected.
                String parentId = String.valueOf((int) stepDouble);
                TreeNode parentNode = rootNode.getTreeNode(parentId, 1);
                String id = String.valueOf(step);
                TreeNode treeNode = new TreeNode(rootId, id, stepmap.get(id), false);
                treeNode.setColor("black");
                parentNode.addChild(treeNode);
            }
        }
        tv.addNode(rootNode);
        // With both flags false the tree is only added and returned; treeNodeClick relies on this
        // to find nodes without changing the panels.
        if (isInit) {
            tv.focusNode(rootNode);
            // The raw selected strings are passed, so only whole-number steps turn panels on.
            this.showStep(selectedstepNums);
        }
        if (isUpdate) {
            tv.updateNode(rootNode);
            tv.focusNode(rootNode);
            this.showStep(selectedstepNums);
        }
        return rootNode;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only clicks on the step tree are handled; the tree is rebuilt to locate the clicked
        // node.
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "treeviewap")) {
            String nodeId = (String) evt.getNodeId();
            TreeView tv = this.getView().getControl("treeviewap");
            TreeNode rootNode = this.initTreeNode(tv, false, false);
            TreeNode treeNode = rootNode.getTreeNode(nodeId, 2);
            // The clicked node and all its descendants are shown and every other step hidden;
            // clicking root "0" shows every selected step, while clicking "5" with a child "5.1"
            // turns on only decide5.
            List<String> nodeIds = this.getAllChildNodes(treeNode, new ArrayList<>());
            nodeIds.add(nodeId);
            this.showStep(nodeIds);
        }
    }

    public void showStep(List<String> nodeIds) {
        // Every flag is written, so steps missing from nodeIds are hidden rather than left as they
        // were.
        for (String s : SELECTEDSTEPNUMS) {
            if (nodeIds.contains(s)) {
                this.getModel().setValue("decide" + s, true);
            } else {
                this.getModel().setValue("decide" + s, false);
            }
        }
    }

    /**
     * 删除冗余的多余的页签
     */
    private void deleteEntryMore(Object newValue, Object oldValue) {
        // Nothing is cleared when there is no previous template, such as when one is first set.
        if (Objects.nonNull(oldValue)) {
            DynamicObject newTemp = (DynamicObject) newValue;
            DynamicObject oldTemp = (DynamicObject) oldValue;
            // The template numbered JZYFCSMB-000003 clears all nine step entries, entry_step1 to
            // entry_step9, since the loop stops before 10.
            if (StringUtils.equals("JZYFCSMB-000003", newTemp.getString("number"))) {
                int entryCount = 10;
                for (int i = 1; i < entryCount; i++) {
                    getModel().deleteEntryData("entry_step" + i);
                }
            } else {
                String newSteps = newTemp.getString("selectedstep");
                String oldSteps = oldTemp.getString("selectedstep");
                String[] newArray = newSteps.split(",");
                String[] oldArray = oldSteps.split(",");
                // Otherwise only steps of the old template missing from the new one are cleared:
                // old "1,2,3,4" and new "1,2,4" clears entry_step3 only.
                for (String oldStep : oldArray) {
                    if (!Arrays.asList(newArray).contains(oldStep)) {
                        getModel().deleteEntryData("entry_step" + oldStep);
                    }
                }
            }
        }
    }

    /**
     * Depth-first: each child id is appended to the same list before its own children; the
     * starting node itself is not added.
     */
    private List<String> getAllChildNodes(TreeNode treeNode, List<String> nodeIds) {
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                nodeIds.add(child.getId());
                getAllChildNodes(child, nodeIds);
            }
        }
        return nodeIds;
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Lot number display for each bound bad-info row is handled by the helper, using
        // materialid as the material field.
        LotNumberHelper.lotnumberEntryGridBind(this.getModel(), this.getView(), e, "badinfoentry", "materialid");
    }


    /**
     * Builds the parameter for the repeat-problem report from the bill and one entry row, with
     * isInitQuery set to "true" and opened in a new main tab.
     */
    public static ReportShowParameter showRepeatRpt(DynamicObject dynamicObject, DynamicObject entryRowEntity) {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("qcqi_repeatproblemrpt");
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("isInitQuery", "true");
        valueMap.put("org", dynamicObject.getLong("org.id"));
        valueMap.put("materialid", entryRowEntity.getLong("materialid.id"));
        // The row's unqualitype id is passed under the report key "unquaproblem"; the workshop ids
        // below are likewise renamed to "oprworkshop" and "productionworkshop".
        valueMap.put("unquaproblem", entryRowEntity.getLong("unqualitype.id"));
        long supplierId = entryRowEntity.getLong("supplierid.id");
        // Supplier, customer and both workshop ids are sent only when nonzero, so an empty
        // reference adds no filter key.
        if (supplierId != 0L) {
            valueMap.put("supplierid", supplierId);
        }
        long customerId = entryRowEntity.getLong("customerid.id");
        if (customerId != 0L) {
            valueMap.put("customerid", customerId);
        }
        long oprWorkShopId = entryRowEntity.getLong("oprworkshopid.id");
        if (oprWorkShopId != 0L) {
            valueMap.put("oprworkshop", oprWorkShopId);
        }
        long pdWorkShopId = entryRowEntity.getLong("productionworkshopid.id");
        if (pdWorkShopId != 0L) {
            valueMap.put("productionworkshop", pdWorkShopId);
        }
        // The lot number is always put in the map, even when the row has none.
        valueMap.put("lotnumber", entryRowEntity.getString("lotnumber"));
        reportShowParameter.setCustomParams(valueMap);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return reportShowParameter;
    }
}
