/*
 * Keeps a review-score bill's totals and grades consistent while reviewers edit it. Item scores in
 * the sub-entry rows are summed into the current review row's revcount. Each row total is mapped
 * to a per-row grade (pscoregrade) through the score scheme's start/end ranges. The average
 * revcount over rows whose scoreava is "A" becomes the header reviewcount and grade. The
 * page-cache flag "reviewScoreChange" links reviewScoreChange to the revcount change event it
 * raises. On load, the plugin builds item rows from the review standard, recomputes totals and may
 * save and push a new bill; after save or submit it copies scoreava to downstream online-score
 * bills.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QcountScoreFormPlugin extends AbstractBillPlugIn{
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

    }

    /**
     * Handles a decimal value posted back as zero: a zero revcount resets the row grade through
     * revCountZeroChange, and a zero reviewscore reruns the total with BigDecimal.ZERO. Null
     * values and every other field are left to propertyChanged.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if(e.getSource() instanceof DecimalEdit){
            if(e.getValue()==null){
                return;
            }
            DecimalEdit decimalEdit = (DecimalEdit) e.getSource();
            String propName = decimalEdit.getKey();
            // 获取字段变更后的值
            Object newValue = e.getValue();
            int changeRowIndex=e.getRowIndex();

            switch (propName) {
                case "revcount":
                    revCountZeroChange(newValue, changeRowIndex);
                    break;
                case "reviewscore": {
                    // The value is compared through its string form parsed as a double, so "0" and
                    // "0.00" both count as zero.
                    if (Double.parseDouble(newValue.toString()) == 0) {
                        reviewScoreChange(BigDecimal.ZERO, changeRowIndex);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * For a zero total, the grade of the scheme's first entry is taken directly instead of
     * searching the ranges, and the recalculation then runs with ZERO. With no scheme, or a scheme
     * without entries, it returns before any recalculation.
     */
    private void revCountZeroChange(Object newValue,int changeRowIndex) {
        if (Double.parseDouble(newValue.toString()) == 0) {
            DynamicObject scorescheme = (DynamicObject) this.getModel().getValue("scorescheme");
            DynamicObjectCollection entryentity;
            if (scorescheme == null) {
                return;
            } else {
                entryentity = scorescheme.getDynamicObjectCollection("entryentity");
                if (entryentity == null || entryentity.isEmpty()) {
                    return;
                }
                this.getModel().setValue("pscoregrade", entryentity.get(0).getDynamicObject("scoregrade"));
            }
            revCountChange(BigDecimal.ZERO, changeRowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change in the change set is read; clearing a field gives a null new
        // value, which skips every handler.
        ChangeData changeData = e.getChangeSet()[0];
        final String propName = e.getProperty().getName();
        // 获取字段变更后的值
        Object newValue = changeData.getNewValue();
        int changeRowIndex=changeData.getRowIndex();
        //校验非空
        if(newValue==null){
            return;
        }
        switch (propName) {
            case "reviewscore":
                reviewScoreChange(newValue,changeRowIndex);
                break;
            case "revcount":
                revCountChange(newValue,changeRowIndex);
                break;
            case "scoreava":
                // avaChange is true here, so setRevcount is skipped and setScoreGrade treats a
                // zero sum specially.
                scoreAvaChange(changeRowIndex,newValue,true);
                break;
            default:
                break;
        }
    }

    /**
     * Unless the "reviewScoreChange" flag is "true", the total was typed directly, so every item
     * score of the current row is zeroed. The writes are wrapped in beginInit/endInit and then
     * pushed to the view and the cache.
     */
    private void revCountChange(Object  newValue,int changeRowIndex) {
        IDataModel model = this.getModel();
        if (!"true".equals(this.getPageCache().get("reviewScoreChange"))){
            model.beginInit();
            DynamicObjectCollection subentryentity = model.getEntryEntity("subentryentity");
            for (DynamicObject data : subentryentity) {
                data.set("reviewscore", BigDecimal.ZERO);
            }
            this.getView().updateView("subentryentity");
            model.endInit();
            model.updateCache();
        }
        // The flag is reset each time, so one setValue from reviewScoreChange suppresses only the
        // single zeroing it triggers.
        this.getPageCache().put("reviewScoreChange","false");
        scoreAvaChange(changeRowIndex, newValue, false);
    }

    /**
     * A BigDecimal newValue is the new row total. A String newValue is the toggled scoreava code,
     * so the row's stored revcount is read instead. The method then sums revcount over rows marked
     * "A" and counts them; for example, rows 80 (A), 90 (A) and 70 (B) give a sum of 170 and a
     * count of 2.
     */
    private void scoreAvaChange(int changeRowIndex, Object newValue,Boolean avaChange) {
        IDataModel model = this.getModel();
        BigDecimal reviewcount = BigDecimal.ZERO;
        BigDecimal revcount=BigDecimal.ZERO;
        if(newValue instanceof BigDecimal){
            revcount = (BigDecimal) newValue;
        }else if(newValue instanceof String){
            revcount = (BigDecimal) model.getValue("revcount", changeRowIndex);
        }
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        BigDecimal scoreavaCount = BigDecimal.ZERO;
        for (DynamicObject data : reviewentry) {
            if("A".equals(data.getString("scoreava"))) {
                reviewcount = reviewcount.add(data.getBigDecimal("revcount"));
                scoreavaCount = scoreavaCount.add(BigDecimal.ONE);
            }
        }
        setRevcount(model, revcount, avaChange);
        setScoreGrade(model, reviewcount, scoreavaCount, avaChange);
    }

    /**
     * A score above the row's standardvalue shows a tip and returns with nothing recalculated.
     * Otherwise the item scores of the current row are summed (8 + 7 + 10 gives 25) and written as
     * that row's revcount. Averages and grades are then recomputed.
     */
    private void reviewScoreChange(Object newValue, int changeRowIndex) {
        IDataModel model = this.getModel();
        BigDecimal review = (BigDecimal) newValue;
        int standard = (Integer) model.getValue("standardvalue", changeRowIndex);
        // 判断评分是否小于标准分值
        if (review.compareTo(BigDecimal.valueOf(standard)) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("“评分”应小于“标准分值”。", "QcountScoreFormPlugin_0", "qmc-qcqi-formplugin"));
            return;
        }
        BigDecimal countscore = BigDecimal.ZERO;
        BigDecimal reviewcount = BigDecimal.ZERO;
        DynamicObjectCollection subentryentity = model.getEntryEntity("subentryentity");
        for (DynamicObject data : subentryentity) {
            countscore = countscore.add(data.getBigDecimal("reviewscore"));
        }
        // Set before setValue so that the revcount change event it raises does not zero the item
        // scores just entered.
        this.getPageCache().put("reviewScoreChange", "true");
        model.setValue("revcount", countscore, model.getEntryCurrentRowIndex("reviewentry"));
        this.getView().updateView("revcount", model.getEntryCurrentRowIndex("reviewentry"));
        model.updateCache();
        // 获取评审得分评审合计
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        BigDecimal scoreavaCount = BigDecimal.ZERO;
        for (DynamicObject data : reviewentry) {
            if ("A".equals(data.getString("scoreava"))) {
                reviewcount = reviewcount.add(data.getBigDecimal("revcount"));
                scoreavaCount = scoreavaCount.add(BigDecimal.ONE);
            }
        }
        setRevcount(model, countscore, false);
        setScoreGrade(model, reviewcount, scoreavaCount, false);
    }

    /**
     * Picks the first scheme entry whose inclusive [startvalue, endvalue] contains the row total
     * and sets pscoregrade from it. For example, 25 against [0,59] and [60,100] takes the first
     * entry. When no range matches, the existing grade stays. The method does nothing for a
     * scoreava toggle.
     */
    private void setRevcount(IDataModel model, BigDecimal revcount,Boolean avaChange) {
        if(avaChange){
            return;
        }
        // 获取评分方案
        DynamicObject scorescheme = (DynamicObject) model.getValue("scorescheme");
        if (scorescheme == null) {
            return;
        }
        DynamicObjectCollection entryentity = scorescheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject data : entryentity) {
            if ( revcount.compareTo(data.getBigDecimal("startvalue")) >= 0 && revcount.compareTo(data.getBigDecimal("endvalue")) <=0 ) {
                model.setValue("pscoregrade", data.getDynamicObject("scoregrade"));
                break;
            }
        }
    }

    /**
     * Divides the included-row sum by their count, or by 1 when no row is marked "A", to 2
     * decimals with HALF_DOWN: 170/2 gives 85.00 and 100/3 gives 33.33. For a scoreava toggle with
     * a zero sum, it writes zero and the first scheme entry's grade, then returns.
     */
    private void setScoreGrade(IDataModel model, BigDecimal reviewcount, BigDecimal scoreavaCount, Boolean avaChange) {
        if (avaChange) {
           if(Double.parseDouble(reviewcount.toString())==0){
               model.setValue("reviewcount",reviewcount);
               DynamicObject scorescheme = (DynamicObject) this.getModel().getValue("scorescheme");
               DynamicObjectCollection entryentity;
               if (scorescheme == null) {
                   return;
               } else {
                   entryentity = scorescheme.getDynamicObjectCollection("entryentity");
                   if (entryentity == null || entryentity.isEmpty()) {
                       return;
                   }
                   this.getModel().setValue("scoregrade", entryentity.get(0).getDynamicObject("scoregrade"));
               }
               return;
           }
        }
        // 获取评分方案
        DynamicObject scorescheme = (DynamicObject) model.getValue("scorescheme");
        // Rows outside the scheme's ranges leave the grade unchanged. A zero average or a missing
        // scheme clears the grade.
        BigDecimal avgreview = reviewcount.divide(scoreavaCount.equals(BigDecimal.ZERO) ? BigDecimal.ONE : scoreavaCount, 2, RoundingMode.HALF_DOWN);
        if (avgreview.compareTo(BigDecimal.ZERO) != 0 && scorescheme != null) {
            // 根据方案等级明细匹配等级
            DynamicObjectCollection entryentity = scorescheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject data : entryentity) {
                if (avgreview.compareTo(data.getBigDecimal("startvalue")) >= 0 && avgreview.compareTo(data.getBigDecimal("endvalue")) <= 0) {
                    model.setValue("scoregrade", data.getDynamicObject("scoregrade"));
                    break;
                }
            }
        } else {
            model.setValue("scoregrade", null);
        }
        // The average is written even when no range matched.
        model.setValue("reviewcount", avgreview);
    }

    /**
     * Runs in order: it disables modify for non-admins, fills item rows from the review standard
     * if none exist, recomputes totals for score type "B", then saves, refreshes and possibly
     * pushes a new bill. Last, it selects the first review row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view=this.getView();
        // 判断是否为评审管理员
        DynamicObject reviewcommit = (DynamicObject)model.getValue("reviewcommit");
        boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
        if (!isReviewAdmin){
            // 非评审管理员禁用修改按钮
            view.setEnable(false, "bar_modify");
        }
        DynamicObject reviewstandard = (DynamicObject) model.getValue("reviewstandard");
        DynamicObjectCollection subentryentity = model.getEntryEntity("subentryentity");
        if ((subentryentity == null || subentryentity.isEmpty()) && reviewstandard != null) {
            DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
            if (reviewentry == null || reviewentry.isEmpty()) {
                // Returning here also skips the recalculation, the save and the row selection
                // below.
                return;
            }
            setReviewEntry(reviewstandard, reviewentry, model, view);
        }

        String scoretype = (String) model.getValue("scoretype");
        //评分类型为B时重新计算合计评分
        if("B".equals(scoretype)) {
            setReviewCount();
        }

        //立即保存
        if(isDrawNow(this.getModel().getDataEntity() , "reviewentry")){
            model.setValue("scoregrade" , null);
            this.getView().invokeOperation("save");
            this.getView().invokeOperation("refresh");
            if("B".equals(scoretype)) {
                this.getView().invokeOperation("pushandsave");
            }
        }

        //默认选中评审得分第一条
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        if (reviewentry.isEmpty()){
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("reviewentry");
        entryGrid.selectRows(0);
    }

    /**
     * Performs the same averaging and range lookup as setScoreGrade, without the toggle branch or
     * per-row grades. It then refreshes the review entry's cache and view.
     */
    private void setReviewCount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        BigDecimal scoreavaCount = BigDecimal.ZERO;
        BigDecimal reviewcount = BigDecimal.ZERO;
        for (DynamicObject data : reviewentry) {
            if ("A".equals(data.getString("scoreava"))) {
                reviewcount = reviewcount.add(data.getBigDecimal("revcount"));
                scoreavaCount = scoreavaCount.add(BigDecimal.ONE);
            }
        }
        BigDecimal avgreview = reviewcount.divide(scoreavaCount.equals(BigDecimal.ZERO) ? BigDecimal.ONE : scoreavaCount, 2, RoundingMode.HALF_DOWN);
        // 获取评分方案
        DynamicObject scorescheme = (DynamicObject) model.getValue("scorescheme");
        if (avgreview.compareTo(BigDecimal.ZERO) != 0 && scorescheme != null) {
            // 根据方案等级明细匹配等级
            DynamicObjectCollection entryentity = scorescheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject data : entryentity) {
                if (avgreview.compareTo(data.getBigDecimal("startvalue")) >= 0 && avgreview.compareTo(data.getBigDecimal("endvalue")) <= 0) {
                    model.setValue("scoregrade", data.getDynamicObject("scoregrade"));
                    break;
                }
            }
        } else {
            model.setValue("scoregrade", null);
        }
        model.setValue("reviewcount", avgreview);
        model.updateEntryCache(model.getEntryEntity("reviewentry"));
        this.getView().updateView("reviewentry");
    }


    /**
     * 设置评审得分明细通用方法
     */
    public void setReviewEntry(DynamicObject reviewstandard, DynamicObjectCollection reviewentry, IDataModel model, IFormView view){
        model.getEntryEntity("subentryentity").clear();
        DynamicObjectCollection entryentity = reviewstandard.getDynamicObjectCollection("entryentity");
        for(int i=0;i<reviewentry.size();i++) {
            int j = 0;
            for(DynamicObject data : entryentity){
                DynamicObject entry = reviewentry.get(i);
                DynamicObjectCollection subentry = entry.getDynamicObjectCollection("subentryentity");
                DynamicObject d = new DynamicObject(model.getEntryEntity("subentryentity").getDynamicObjectType());
                d.set("reviewtype",data.get("reviewtype"));
                d.set("standardvalue",data.get("standardvalue"));
                d.set("reviewitem",data.get("reviewitem"));
                d.set("reviewmethed",data.get("reviewmethed"));
                d.set("streviewstandard",data.get("reviewstandard"));
                d.set("seq",j++);
                subentry.add(d);
            }
        }
        model.updateEntryCache(model.getEntryEntity("subentryentity"));
        view.updateView("subentryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String operateKey = args.getOperateKey();
        // Runs only when a save or submit succeeds. It finds the online-score bills tracked as
        // targets of this bill and loads them. It then copies scoreava from the review row whose
        // id equals each bill's srcbillentryid and saves them in one batch.
        if(("save".equals(operateKey) || "submit".equals(operateKey)) && args.getOperationResult().isSuccess()) {

            DynamicObjectCollection reviewentry = this.getModel().getEntryEntity("reviewentry");
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("qcqi_qcountscore",
                new Long[] {(Long) this.getModel().getValue("id")});

            DynamicObject[] onlineScores = BusinessDataServiceHelper.load("qcqi_qconlinescore","id,srcbillentryid,scoreava",
                new QFilter[]{new QFilter("id","in",targetBills.get("qcqi_qconlinescore"))});

            for(DynamicObject data : onlineScores){
                Long srcbillentryid = data.getLong("srcbillentryid");
                for(DynamicObject rev : reviewentry){
                    if(srcbillentryid == rev.getLong("id")){
                        data.set("scoreava",rev.get("scoreava"));
                    }
                }
            }
            SaveServiceHelper.update(onlineScores);
        }
    }

    /**
     * 判断是否立即下推
     * @param entrykey  分录标识
     */
    private boolean isDrawNow(DynamicObject billData, String entrykey) {
        // True only when the bill was not loaded from the database and at least one of its rows
        // has a nonzero resrcbillid.
        DynamicObjectCollection entrys = billData.getDynamicObjectCollection(entrykey);
        boolean isFromDB = billData.getDataEntityState().getFromDatabase();
        boolean isDraw = entrys.stream().anyMatch(x -> 0 != x.getLong("resrcbillid"));
        return !isFromDB && isDraw;
    }
}
