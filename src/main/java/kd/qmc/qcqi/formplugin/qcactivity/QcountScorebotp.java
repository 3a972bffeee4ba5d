/*
 * Limits which source bills a push or draw may use. It reads each selected source bill's review
 * committee and collects the ids of bills whose committee does not list the current user as an
 * active admin. Those ids are excluded twice, through a text filter expression and through a
 * QFilter, and a description explains the exclusion. For a draw (BeforeDraw), both filter forms
 * also require billstatus 'C'. The status text is appended with "and" when an exclusion expression
 * already exists.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 评审评分下推校验
 */
public class QcountScorebotp extends AbstractConvertPlugIn {
    private static final String ORG = "org.id";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
        super.beforeBuildRowCondition(e);
        // 获取源单范围内所有列表选中行
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // 源单实体编码
        String srcMainType = getSrcMainType().getName();
        List<Long> pkList = new ArrayList<>(selectedRows.size());

        // 收集所有选中行的主键
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Object primaryKeyValue =  listSelectedRow.getPrimaryKeyValue();
            // Primary keys are parsed to Long from their string form for the "in" query.
            pkList.add(Long.parseLong(primaryKeyValue.toString()));
        }
        // 以主键查询源单数据
        DynamicObjectCollection query = QueryServiceHelper.query(srcMainType, srcMainType,
                ORG + ",id,reviewcommit", new QFilter[]{new QFilter("id", "in", pkList)}, null);
        // 记录当前用户非评审管理员的单据
        Map<String, String> noreview = new HashMap<>(selectedRows.size());
        // 循环源单数据包
        for (DynamicObject d : query) {
            // The query returns only the committee id, so the full committee with its entry rows
            // is loaded for the admin check.
            DynamicObject reviewcommit = BusinessDataServiceHelper.loadSingle(d.get("reviewcommit"), "qcbd_reviewcommit");
            // 判断当前用户是否为评审委员会管理员
            boolean isReviewAdmin = ReviewAdminCommon.isReviewAdmin(reviewcommit);
            if(!isReviewAdmin){
                noreview.put(d.getString("id"),d.getString("id"));
            }
        }
        if(!noreview.isEmpty()){
            e.setCustFilterDesc(ResManager.loadKDString("当前用户不具备有效的评审委员会管理员身份，或单据创建组织无评审委员会使用权限，无法进行下推操作。","QcountScorebotp_0", "qmc-qcqi-formplugin"));
            // The collected ids are joined into a clause such as " id not in (101,102)".
            e.setCustFilterExpression(" id not in (" + String.join(",", noreview.keySet())+ ")");
            QFilter qFilterreview = new QFilter("id", "not in", noreview.keySet());
            e.getCustQFilters().add(qFilterreview);
        }
        ConvertOpType opType = getOpType();
        if(opType == ConvertOpType.BeforeDraw){
            e.setCustFilterExpression(noreview.isEmpty() ? " billstatus ='C' " : e.getCustFilterExpression() + " and billstatus ='C' ");
            QFilter qFilter = new QFilter("billstatus", "=","C");
            e.getCustQFilters().add(qFilter);
        }

    }
}
