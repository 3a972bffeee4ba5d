/*
 * Conversion plugin that creates review reports from review plan bills. Before row conditions are
 * built, each selected source bill's org is checked against getReview. getReview looks for a
 * qcbd_reviewcommit usable by that org whose entry lists the current user with isadmin '1' and
 * ispersonfail '0', with status "C" and enable "1". Bills with no match are excluded by both a
 * text expression and a QFilter, and draw operations are also limited to billstatus "C". After the
 * source data loads, the same lookup writes the first matching committee id into each row's
 * reviewcommit field.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据转换插件--QC评审计划/QC评审申报下推QC评审报告插件
 */
public class QcReviewPlanbotp  extends AbstractConvertPlugIn {

    /**
     * Field path used to read the org id from query results.
     */
    private static final String ORG = "org.id";
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);

        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        long userId = RequestContext.get().getCurrUserId();
        String srcMainType = this.getSrcMainType().getName();

        List<Long> pkList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow listSelectedRow : selectedRows) {
            // Converting through toString lets the key parse whether the selected row holds it as
            // a number or as text.
            pkList.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }

        //源单实体主键、组织字段、源单id集合
        DynamicObjectCollection query = QueryServiceHelper.query(srcMainType, srcMainType, "org.id,id", new QFilter[]{new QFilter("id", "in", pkList)},null);

        // The map is used as a set of excluded source ids, with the same id stored as key and
        // value.
        Map<String, String> noreview = new HashMap<>(selectedRows.size());
        for (DynamicObject d : query) {
            final long mainOrgId = d.getLong(ORG);
            DynamicObjectCollection review = getReview(userId, mainOrgId);
            if(review != null && !review.isEmpty())
                continue;
            // Reached only when no committee matched, so this bill must be filtered out.
            noreview.put(d.getString("id"), d.getString("id"));
        }

        if (!noreview.isEmpty()) {
            e.setCustFilterDesc(ResManager.loadKDString("当前用户不具备有效的评审委员会管理员身份，或单据创建组织无评审委员会使用权限，无法进行下推操作。", "QcReviewPlanbotp_0", "qmc-qcqi-formplugin"));
            // For example, if ids 11 and 12 have no committee, this yields " id not in (11,12)",
            // with the id order following the HashMap.
            e.setCustFilterExpression(" id not in (" + String.join(",", noreview.keySet()) + ")");
            QFilter qFilterreview = new QFilter("id", "not in", noreview.keySet());
            e.getCustQFilters().add(qFilterreview);
        }

        ConvertOpType opType = this.getOpType();
        // The status condition is appended when an exclusion already exists, giving for example "
        // id not in (11) and billstatus ='C' ", and replaces the expression otherwise.
        if(opType == ConvertOpType.BeforeDraw) {
            e.setCustFilterExpression(noreview.isEmpty() ? " billstatus ='C' " : e.getCustFilterExpression() + " and billstatus ='C' ");
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            e.getCustQFilters().add(qFilter);
        }
    }

    private DynamicObjectCollection getReview(long userId, long mainOrgId) {
        // The query starts from the base-data filter for the source org, then the conditions below
        // narrow it.
        QFilter reviewqFilter = BaseDataServiceHelper.getBaseDataFilter("qcbd_reviewcommit", mainOrgId);
        reviewqFilter.and(new QFilter("entryentity.userid.id", "in", userId));
        reviewqFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
        reviewqFilter.and(new QFilter("entryentity.isadmin", "=", '1'));
        reviewqFilter.and(new QFilter("status", "=", "C"));
        reviewqFilter.and(new QFilter("enable", "=", "1"));
        // Callers use only whether the result is empty and the id of the first row.
        return QueryServiceHelper.query("qcbd_reviewcommit", "qcbd_reviewcommit", "id,name,number,createorg.id,entryentity.userid.id,entryentity.ispersonfail,entryentity.isadmin", reviewqFilter.toArray(),null);
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        //源单属性
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();

        //源单数据行
        List<DynamicObject> sourceRows = e.getSourceRows();
        // With no source rows there is nothing to fill.
        if (sourceRows == null || sourceRows.isEmpty()) {
            return;
        }

        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject data : sourceRows) {
            // Source values are read through the field properties the event provides, not by field
            // name.
            long mainOrgId = data.getLong(fldProperties.get("org"));
            DynamicObjectCollection review = getReview(userId, mainOrgId);
            if (review != null && !review.isEmpty()) {
                // No sort order is passed to the query, so with several matching committees the
                // order of the result decides which id is written.
                data.set(fldProperties.get("reviewcommit"), review.get(0).get("id"));
            }
        }
    }

}
