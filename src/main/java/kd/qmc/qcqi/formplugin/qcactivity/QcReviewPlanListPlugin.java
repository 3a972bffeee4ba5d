/*
 * Guards two list operations on review plan records before they run. For "trackdown", each
 * selected plan is loaded and its reviewcommit value is passed to ReviewAdminCommon.isReviewAdmin.
 * The BOTP tracker then finds the qcqi_qcountscore bills generated from the plan. The operation is
 * cancelled with a tip when the returned flag is false and the score bill's status is not "C". For
 * "push", the operation is cancelled unless at most one row is selected.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

//qcqi_qcreviewplan
/**
 * QC评审计划/QC评审申报列表插件
 */
public class QcReviewPlanListPlugin  extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handling runs first, so these checks only add cancellations on top of it.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        String operateKey = formOperate.getOperateKey();

        if ("trackdown".equals(operateKey)) {
            //关联下游控制
            for (ListSelectedRow selectedRow : selectedData) {
                // The cast assumes qcqi_qcreviewplan list keys are Long values.
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject query = BusinessDataServiceHelper.loadSingle(id, "qcqi_qcreviewplan");
                DynamicObject reviewcommit = (DynamicObject) query.get("reviewcommit");//获取评审委员会
                boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
                // The result maps downstream entity names to the ids of bills tracked from this
                // plan; only the qcqi_qcountscore entry is used here.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("qcqi_qcreviewplan", new Long[]{id});
                String qcountStatus ="";
                if (targetBills != null && targetBills.get("qcqi_qcountscore") != null) {
                    // The loop stops after the first id, so with several score bills only one
                    // status decides, and HashSet iteration order does not fix which one.
                    for (Long qcreviewId : targetBills.get("qcqi_qcountscore")) {
                        //只取第一张下游单据的状态
                        DynamicObject qcountScore = BusinessDataServiceHelper.loadSingle(qcreviewId, "qcqi_qcountscore");
                        qcountStatus = qcountScore.getString("billstatus");
                        break;
                    }
                    // Both conditions must hold to block the row: a true flag passes whatever the
                    // status, and a status of "C" passes for anyone. One blocked row cancels the
                    // operation for the whole selection.
                    if(!isReviewAdmin && !"C".equals(qcountStatus)){
                        getView().showTipNotification(ResManager.loadKDString("QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。", "QcReviewPlanListPlugin_0", "qmc-qcqi-formplugin"));
                        args.setCancel(true);
                    }
                } else {
                    // A plan with no downstream score bill is not checked and never blocks the
                    // operation.
                    continue;//无下游单据时跳过
                }
            }
        }

        //一对一下推控制
        if ("push".equals(operateKey) && selectedData.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条QC评审计划进行关联生成。", "QcReviewPlanListPlugin_1", "qmc-qcqi-formplugin"));
            args.setCancel(true);
        }

    }


}
