/*
 * Drives the online scoring bill, where a reviewer scores each review standard and the scores add
 * up to a graded total. After binding, the plugin copies the review standard's rows into the
 * standard entry if that entry is empty. It then switches the form to view mode when scoring is
 * closed or the current user is not the reviewer. A row score change recomputes reviewcount and
 * looks up scoregrade in the score scheme. A direct edit of reviewcount zeroes every row score
 * instead, and the page cache key "reviewScoreChange" tells the two paths apart. Before the
 * trackup and openqcact operations run, the plugin checks the linked source bills.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class QcOnlineScoreFormPlugin extends AbstractBillPlugIn {

    /**
     * Key of the base data field whose entryentity rows seed the standard entry on first bind.
     */
    public static final String REVIEW_STANDARD = "reviewstandard";
    public static final String STANDARD_ENTRY = "standardentry";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        DynamicObject reviewstandard = (DynamicObject) model.getValue(REVIEW_STANDARD);
        // 处理审核标准分录
        DynamicObjectCollection standardentry = model.getEntryEntity(STANDARD_ENTRY);
        // The entry is seeded only when it has no rows, so scores already saved on the bill are
        // not replaced when it is reopened; with no review standard nothing is copied.
        if ((standardentry == null || standardentry.isEmpty()) && reviewstandard != null) {
            model.getEntryEntity(STANDARD_ENTRY).clear();
            DynamicObjectCollection entryentity = reviewstandard.getDynamicObjectCollection("entryentity");
            int j = 0;
            for (DynamicObject data : entryentity) {
                DynamicObject d = new DynamicObject(model.getEntryEntity(STANDARD_ENTRY).getDynamicObjectType());
                d.set("reviewtype", data.get("reviewtype"));
                d.set("standardvalue", data.get("standardvalue"));
                d.set("reviewmethed", data.get("reviewmethed"));
                // seq follows the order of the standard's rows starting at 0, e.g. three rows get
                // 0, 1 and 2.
                d.set("seq", j);
                j++;
                model.createNewEntryRow(STANDARD_ENTRY, d);
            }
            // The rows are added through createNewEntryRow, so the entry cache and the grid must
            // be refreshed for them to appear.
            model.updateEntryCache(model.getEntryEntity(STANDARD_ENTRY));
            this.getView().updateView(STANDARD_ENTRY);
        }

        String scoreava = (String) model.getValue("scoreava");
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = (DynamicObject) model.getValue("reviewuserid");
        // Without a reviewer the form stays in its bound state and the view-mode check is skipped.
        if(user == null){
            return;
        }
        Long reviewuserid =  (Long) user.getPkValue();
        // When scoreava is "B" or the reviewer differs from the logged-in user, the view operation
        // makes the bill read-only; the ids are compared as Long objects.
        if("B".equals(scoreava) || !userId.equals(reviewuserid)){
            this.getView().invokeOperation("view");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Review committee admins may always track up; other users are blocked only when a source
        // score bill exists and is not in status C.
        if (("trackup".equals(operateKey))){
            DynamicObject reviewcommit = (DynamicObject) model.getValue("reviewcommit");
            boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
            if (isReviewAdmin) {
                return;
            }

            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("qcqi_qconlinescore",new Long[]{(Long) model.getValue("id")});
            String qcountStatus = "";
            if (sourceBills == null || sourceBills.get("qcqi_qcountscore") == null){
                return;
            }else{
                // Only the first id the set yields is loaded, and its billstatus decides.
                for(Long aLong : sourceBills.get("qcqi_qcountscore")) {
                    DynamicObject qcountScore = BusinessDataServiceHelper.loadSingle(aLong, "qcqi_qcountscore");
                    qcountStatus = qcountScore.getString("billstatus");
                    break;
                }
            }
            // If the id set is empty, the status stays "" and the operation is cancelled as well.
            if (!"C".equals(qcountStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。","QcOnlineScoreFormPlugin_0", "qmc-qcqi-formplugin"));
                args.setCancel(true);
            }
        }
        // Opens the first linked source activity bill read-only in a new main tab; nothing opens
        // if there is none.
        if (("openqcact".equals(operateKey))){
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("qcqi_qconlinescore",new Long[]{(Long) model.getValue("id")});
            if (sourceBills == null || sourceBills.get("qcqi_qcactpromanage") == null){
                return;
            }else{
                BillShowParameter bs = new BillShowParameter();
                bs.setPkId(sourceBills.get("qcqi_qcactpromanage").iterator().next());
                bs.setFormId("qcqi_qcactpromanage");
                bs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bs.setStatus(OperationStatus.VIEW);
                this.getView().showForm(bs);
            }
        }
    }

    /**
     * Handles a posted value of zero before it reaches the model. A zero reviewscore recomputes
     * the total at that row. A zero reviewcount takes the grade from the first scheme row without
     * checking that row's range.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (!(e.getSource() instanceof DecimalEdit) || e.getValue() == null) {
            return;
        }
        DecimalEdit decimalEdit = (DecimalEdit) e.getSource();
        String propName = decimalEdit.getKey();
        Object newValue = e.getValue();


        int changeRowIndex = e.getRowIndex();

        switch (propName) {
            case "reviewscore":
                // The value is parsed from its text, so "0", "0.00" and "-0" all count as zero.
                if (Double.parseDouble(newValue.toString()) == 0) {
                    this.reviewScoreChange(BigDecimal.ZERO, changeRowIndex);
                }
                break;
            case "reviewcount":
                if (Double.parseDouble(newValue.toString()) == 0) {
                    DynamicObject scorescheme = (DynamicObject) this.getModel().getValue("scorescheme");
                    if (scorescheme != null && scorescheme.getDynamicObjectCollection("entryentity") != null
                            && !scorescheme.getDynamicObjectCollection("entryentity").isEmpty()) {
                        DynamicObjectCollection entryentity = scorescheme.getDynamicObjectCollection("entryentity");
                        this.getModel().setValue("scoregrade", entryentity.get(0).getDynamicObject("scoregrade"));

                    } else {
                        // With no scheme or an empty scheme, scoregrade is left unchanged.
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each changed row is handled on its own, and null new values are skipped so that cleared
        // cells trigger no recalculation.
        for (ChangeData changeData : valueSet) {
            Object newValue = changeData.getNewValue();
            int changeRowIndex = changeData.getRowIndex();
            if (newValue == null) {
                continue;
            }
            switch (propName) {
                case "reviewscore":
                    this.reviewScoreChange(newValue, changeRowIndex);
                    break;
                case "reviewcount":
                    this.reviewCountChange(newValue);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when reviewcount changes, either from a direct edit or from the setValue in
     * reviewScoreChange.
     */
    private void reviewCountChange(Object newValue) {
        IDataModel model = this.getModel();
        // 当改变总分时，标准的评分清空
        if (!"true".equals(this.getPageCache().get("reviewScoreChange"))) {
            // 只能改变总分或者改变评分
            model.beginInit();
            DynamicObjectCollection standardentry = model.getEntryEntity(STANDARD_ENTRY);
            for (DynamicObject data : standardentry) {
                // 评分清零
                data.set("reviewscore", BigDecimal.ZERO);
            }
            model.updateCache();// 更新内存数据
            model.endInit();// 结束初始化操作的执行，之后则可以生成视图数据
            this.getView().updateView(STANDARD_ENTRY);
        }
        // The flag is reset after every total change, so the next direct edit of the total clears
        // the row scores again.
        this.getPageCache().put("reviewScoreChange", "false");

        BigDecimal reviewcount = (BigDecimal) newValue;
        DynamicObject scorescheme = (DynamicObject) model.getValue("scorescheme");
        // The total is regraded in both cases; after a row edit this repeats the lookup
        // reviewScoreChange already did with the same total.
        this.getScoreGrade(reviewcount, scorescheme);

    }

    private void reviewScoreChange(Object newValue, int changeRowIndex) {
        IDataModel model = this.getModel();
        BigDecimal review = (BigDecimal) newValue;
        // A score above the row's standardvalue only shows a tip and returns, so the total and
        // grade are not recomputed. For example, standard 10 with score 12 stops here.
        int standard = (int) model.getValue("standardvalue", changeRowIndex);
        // 判断评分是否大于标准值
        if (review.compareTo(BigDecimal.valueOf(standard)) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“评分”应小于“标准分值”。","QcOnlineScoreFormPlugin_1", "qmc-qcqi-formplugin"));
            return;
        }

        BigDecimal reviewcount = BigDecimal.ZERO;
        DynamicObjectCollection standardentry = model.getEntryEntity(STANDARD_ENTRY);

        // The total is the plain sum of all row scores, e.g. 8 + 7 + 5 = 20.
        for (DynamicObject data : standardentry) {
            // 计算总分
            reviewcount = reviewcount.add(data.getBigDecimal("reviewscore"));
        }

        DynamicObject scorescheme = (DynamicObject) model.getValue("scorescheme");
        this.getScoreGrade(reviewcount, scorescheme);

        // The flag must be set before setValue, so that the resulting reviewCountChange keeps the
        // row scores instead of zeroing them.
        this.getPageCache().put("reviewScoreChange", "true");
        model.setValue("reviewcount", reviewcount);

        model.updateCache();// 更新内存数据

        this.getView().updateView("reviewcount");
        this.getView().updateView("scoregrade");

    }

    /**
     * Sets scoregrade from the first scheme row whose closed range startvalue..endvalue contains
     * the total. With 0–59 and 60–100, a total of 60 gets the second row's grade. With overlapping
     * 0–60 and 60–100, it gets the first. When no row matches, scoregrade keeps its previous
     * value.
     */
    private void getScoreGrade(BigDecimal reviewcount, DynamicObject scorescheme) {
        IDataModel model = this.getModel();
        if (scorescheme == null) {
            return;
        }
        // 根据总分匹配评分等级
        DynamicObjectCollection entryentity = scorescheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject data : entryentity) {
            if (reviewcount.compareTo(data.getBigDecimal("startvalue")) >= 0
                    && reviewcount.compareTo(data.getBigDecimal("endvalue")) <= 0) {
                model.setValue("scoregrade", data.getDynamicObject("scoregrade"));
                break;
            }
        }
    }

}
