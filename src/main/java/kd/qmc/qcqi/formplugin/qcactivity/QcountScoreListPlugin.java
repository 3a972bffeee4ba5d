/*
 * Checks access when a score bill is opened from its list. Clicking the billno link loads the
 * focused bill and its review committee. Opening is cancelled, with a tip, unless the current user
 * is an active admin of that committee or the bill status is "C". Clicks on other fields pass
 * through unchanged.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * QC评审报告控制操作权限
 */
public class QcountScoreListPlugin extends AbstractListPlugin {
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
            BillList rowData = (BillList)args.getHyperLinkClickEvent().getSource();
            DynamicObject rows = rowData.getModel().loadReferenceData
                (rowData.getEntityType(), rowData.getFocusRowPkId());

            DynamicObject reviewcommit = (DynamicObject)rows.get("reviewcommit");
            boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
            if(!isReviewAdmin&&!("C".equals(rows.getString("billstatus")))){
                this.getView().showTipNotification(ResManager.loadKDString(
                    "QC评审报告暂存和已提交状态下，只有评审委员会管理员可查看和操作，单据审核通过后方可查看。","QcountScoreListPlugin_0", "qmc-qcqi-formplugin"));
                args.setCancel(true);
            }
        }
    }
}
