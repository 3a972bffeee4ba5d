/*
 * Drives the review plan bill. It limits the committee and user F7 pickers and rebuilds the
 * reviewer entry from the chosen committee. On bind, users who are not active admins of the
 * committee get a locked form. Before trackdown, the plugin checks the first linked target score
 * bill. The reviewer entry is filled either when the committee changes or on bind when the entry
 * is empty.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class QcReviewPlanFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // F7下拉限制条件
        BasedataEdit reviewCommit = this.getView().getControl("reviewcommit");
        if (reviewCommit != null) {
            reviewCommit.addBeforeF7SelectListener(this);
        }
        BasedataEdit userid = this.getView().getControl("userid");
        if (userid != null) {
            userid.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so a multi-row change acts on its first
        // row alone.
        ChangeData changeData = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        switch (propName) {
            case "reviewcommit":
                this.reviewCommitChange(newValue);
                break;
            default:
                break;
        }
    }

    private void reviewCommitChange(Object newValue) {
        DynamicObject reviewCommit = (DynamicObject) newValue;
        if (reviewCommit != null) {
            this.setReviewEntry(reviewCommit);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Review committee admins may always track down; others are cancelled when a target score
        // bill exists and is not in status C, or when the linked id set is empty.
        if ("trackdown".equals(operateKey)) {
            // 非评审委员会管理员，仅在评审报告审核通过后可联查
            DynamicObject reviewcommit = (DynamicObject) model.getValue("reviewcommit");
            boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
            if (isReviewAdmin) {
                return;
            }

            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("qcqi_qcreviewplan", new Long[]{(Long) model.getValue("id")});
            String qcountStatus = "";
            if (targetBills == null || targetBills.get("qcqi_qcountscore") == null) {
                return;
            } else {
                for (Long aLong : targetBills.get("qcqi_qcountscore")) {
                    DynamicObject qcountScore = BusinessDataServiceHelper.loadSingle(aLong, "qcqi_qcountscore");
                    qcountStatus = qcountScore.getString("billstatus");
                    break;
                }
            }
            if (!"C".equals(qcountStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。", "QcReviewPlanFormPlugin_0", "qmc-qcqi-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject reviewcommit = (DynamicObject) model.getValue("reviewcommit");
        if (reviewcommit == null) {
            return;
        }
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        // Existing reviewer rows are kept; the entry is rebuilt from the committee only when it
        // has none.
        if (reviewentry == null || reviewentry.isEmpty()) {
            this.setReviewEntry(reviewcommit);
        }
        boolean isReviewUser = false;
        // Admin status is checked by comparing the user id string with the text of each member's
        // primary key.
        String userId = RequestContext.get().getUserId();
        DynamicObjectCollection qcreviewentryentity = (DynamicObjectCollection) reviewcommit.get("entryentity");
        for (DynamicObject data : qcreviewentryentity) {
            // Only members that are admins and not marked ispersonfail make the current user a
            // review user.
            if (data.getBoolean("ispersonfail") || !data.getBoolean("isadmin")) {
                continue;
            }
            DynamicObject user = (DynamicObject) data.get("userid");
            if (userId.equals(user.getPkValue().toString())) {
                isReviewUser = true;
                break;
            }
        }

        if (!isReviewUser) {
            this.setEnableAndVisible(view);
        }
    }


    /**
     * Locks the base info and review info containers and hides the delete, save, submit, unsubmit,
     * submit-and-new and push buttons.
     */
    public void setEnableAndVisible(IFormView view) {
        // 不是评审委员会管理员--将基础信息置灰并隐藏按钮
        view.setEnable(false, "fs_baseinfo");
        view.setEnable(false, "reviewinfo");

        view.setVisible(false, "bar_del");
        view.setVisible(false, "bar_save");
        view.setVisible(false, "bar_submit");
        view.setVisible(false, "bar_unsubmit");
        view.setVisible(false, "bar_submitandnew");
        view.setVisible(false, "barpush");

    }

    /**
     * Clears the reviewer entry and refreshes the grid before adding rows, so rows from a
     * previously chosen committee do not remain. Members marked ispersonfail are skipped, e.g. a
     * committee of four with one failed member yields three rows.
     */
    private void setReviewEntry(DynamicObject reviewcommit) {
        IDataModel model = this.getModel();
        DynamicObjectCollection reviewentry = model.getEntryEntity("reviewentry");
        reviewentry.clear();
        model.updateEntryCache(reviewentry);

        model.getEntryEntity("reviewentry").clear();
        model.updateEntryCache(model.getEntryEntity("reviewentry"));
        this.getView().updateView("reviewentry");
        DynamicObjectCollection qcreviewentryentity = (DynamicObjectCollection) reviewcommit.get("entryentity");
        for (DynamicObject data : qcreviewentryentity) {
            if (data.getBoolean("ispersonfail")) {
                continue;
            }
            DynamicObject d = new DynamicObject(model.getEntryEntity("reviewentry").getDynamicObjectType());
            d.set("userid", data.getDynamicObject("userid"));
            d.set("reviewintelli", data.getString("reviewintelli"));
            model.createNewEntryRow("reviewentry", d);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "reviewcommit":
                // F7只显示用户为评审专员的评审委员会
                String userId = RequestContext.get().getUserId();
                // The committee picker lists committees where the current user is a member whose
                // ispersonfail is '0'; it does not filter on admin role, status or enable.
                QFilter qFilter = new QFilter("entryentity.userid.id", "in", Long.parseLong(userId));
                qFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "userid":
                // F7只显示评审委员会的评审专员
                DynamicObject reviewcommit = (DynamicObject) this.getModel().getValue("reviewcommit");
                // The user picker depends on the committee, so without one it shows a tip and is
                // cancelled.
                if (reviewcommit == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择评审委员会。", "QcReviewPlanFormPlugin_1", "qmc-qcqi-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // The query returns one result per committee entry row, so each member's user id
                // is collected, and the set removes duplicates.
                QFilter reviewcommitqFilter = new QFilter("id", "in", Long.parseLong(reviewcommit.getString("id")));
                reviewcommitqFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
                reviewcommitqFilter.and(new QFilter("status", "=", "C"));
                reviewcommitqFilter.and(new QFilter("enable", "=", "1"));
                DynamicObjectCollection reviewcommitdata = QueryServiceHelper.query("qcbd_reviewcommit", "qcbd_reviewcommit", "id,name,number,createorg.id,entryentity.userid.id,entryentity.ispersonfail", reviewcommitqFilter.toArray(), null);
                Set<Long> reviewuserId = new HashSet<>();
                for (DynamicObject data : reviewcommitdata) {
                    reviewuserId.add(data.getLong("entryentity.userid.id"));
                }
                // The user list is limited to the collected ids; if the committee is not in status
                // C or enabled, the set stays empty.
                QFilter reviewuserIdqFilter = new QFilter("id", "in", reviewuserId);
                ListShowParameter reviewshowParameter = (ListShowParameter) e.getFormShowParameter();
                reviewshowParameter.getListFilterParameter().setFilter(reviewuserIdqFilter);
                break;
            default:
                break;
        }
    }
}
