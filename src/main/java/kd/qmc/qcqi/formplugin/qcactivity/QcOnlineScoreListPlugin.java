/*
 * Controls the online scoring list. The list shows only bills whose reviewer is the current user
 * or whose review committee is one the user actively administers, newest first. Before trackup,
 * each selected bill is loaded, and the operation is cancelled when the user is not that
 * committee's admin and the first linked source score bill is not in status C.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class QcOnlineScoreListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 按当前登录用户及其管理的评审委员会过滤列表数据
        List<QFilter> qFilters = e.getQFilters();
        // The condition is OR, so a bill appears if either the user is its reviewer or its
        // committee id is among the committees from getReview.
        long userId = RequestContext.get().getCurrUserId();
        QFilter f = new QFilter("reviewuserid.id", "=", userId);
        f.or(new QFilter("reviewcommit.id", "in", getReview(userId)));
        qFilters.add(f);
        e.setCustomQFilters(qFilters);
        // Sorted by creation time descending, with billno breaking ties.
        e.setOrderBy("createtime desc,billno");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        String operateKey = formOperate.getOperateKey();

        if (("trackup".equals(operateKey))) {
            // Each selected row is checked separately; one failing row cancels the whole
            // operation, and the tip can be raised once for each failing row.
            for (ListSelectedRow selectedRow : selectedData) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();// 单据id
                DynamicObject query = BusinessDataServiceHelper.loadSingle(id, "qcqi_qconlinescore");
                DynamicObject reviewcommit = (DynamicObject) query.get("reviewcommit");
                boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);

                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("qcqi_qconlinescore",new Long[]{id});
                String qcountStatus = "";
                // Rows without a source score bill are skipped and never block the operation.
                if (sourceBills == null || sourceBills.get("qcqi_qcountscore") == null){
                    continue;
                }else{
                    for(Long aLong : sourceBills.get("qcqi_qcountscore")) {
                        DynamicObject qcountScore = BusinessDataServiceHelper.loadSingle(aLong, "qcqi_qcountscore");
                        qcountStatus = qcountScore.getString("billstatus");
                        break;
                    }
                }
                // The admin check comes after the source lookup here, so admins still cause the
                // bill load and the tracker query.
                if (!isReviewAdmin && !"C".equals(qcountStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。","QcOnlineScoreListPlugin_0", "qmc-qcqi-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Collects the ids of review committees that are in status C, have enable "1", and have an
     * entry row where the user is an admin whose ispersonfail is '0'.
     */
    private Set<Long> getReview(long userId) {
        QFilter reviewqFilter = new QFilter("entryentity.userid.id", "in", userId);
        reviewqFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
        reviewqFilter.and(new QFilter("entryentity.isadmin", "=", '1'));
        reviewqFilter.and(new QFilter("status", "=", "C"));
        reviewqFilter.and(new QFilter("enable", "=", "1"));

        DynamicObjectCollection review =
                QueryServiceHelper.query("qcbd_reviewcommit", "qcbd_reviewcommit", "id", reviewqFilter.toArray(), null);
        Set<Long> pkSet = new HashSet<>();
        for (DynamicObject d : review) {
            pkSet.add(d.getLong("id"));
        }
        return pkSet;
    }
}
