/*
 * Bill conversion plugin for pushing and drawing activity bills, built around getQcTeam, which
 * finds the active QC teams for a user within an organisation. Before the rows are selected, it
 * excludes every source bill whose organisation has no such team for the current user. When
 * drawing, it also keeps only bills with billstatus C. After the source data loads, it writes the
 * id of the first matching team into each row's qcteam field.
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
 *
 *  下推转换插件：校验当前用户的QC小组成员身份
 *
 */

public class QcActManagebotp extends AbstractConvertPlugIn {

    private static final String ORG = "org.id";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        long userId = RequestContext.get().getCurrUserId();
        String srcMainType = this.getSrcMainType().getName();
        List<Long> pkList = new ArrayList<>(selectedRows.size());
        for(ListSelectedRow listSelectedRow : selectedRows){
            pkList.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }

        // A single query reads the organisation and id of every selected bill, instead of loading
        // the full bills.
        DynamicObjectCollection query = QueryServiceHelper.query(srcMainType, srcMainType, ORG + "," + "id", new QFilter[]{new QFilter("id", "in", pkList)}, null);
        // Only the keys are used; both key and value are the bill id.
        Map<String, String> noTeam = new HashMap<>(selectedRows.size());
        for(DynamicObject d: query) {
            long mainOrgId = d.getLong(ORG);
            DynamicObjectCollection qcteam = getQcTeam(userId, mainOrgId);
            if (qcteam != null && !qcteam.isEmpty()) {
                continue;
            }
            noTeam.put(d.getString("id"),d.getString("id"));
        }
        // When any bill is excluded, it sets a message and excludes the same ids twice: in a text
        // expression such as " id not in (5,9)" and in an equivalent QFilter.
        if (!noTeam.isEmpty()) {
            e.setCustFilterDesc(ResManager.loadKDString("当前用户不是有效的QC小组成员，或单据创建组织无QC小组使用权限，无法下推。",
                    "QcActManagebotp_0", "qmc-qcqi-formplugin"));
            e.setCustFilterExpression(" id not in (" + String.join(",", noTeam.keySet()) + ")" );
            QFilter qFilterTeam = new QFilter("id","not in",noTeam.keySet());
            e.getCustQFilters().add(qFilterTeam);
        }
        //拉单时只取单据状态为C的数据
        ConvertOpType opType = getOpType();
        if(opType == ConvertOpType.BeforeDraw){
            // When drawing, the billstatus condition is appended with "and" to the exclusion
            // expression if one was set; otherwise it becomes the whole expression.
            e.setCustFilterExpression(noTeam.isEmpty() ? " billstatus ='C' " : e.getCustFilterExpression() + " and billstatus ='C' ");
            QFilter qFilter =  new QFilter("billstatus", "=", "C");
            e.getCustQFilters().add(qFilter); //过滤查询出来的数据
        }
    }

    /**
     * A null base-data filter means the organisation cannot use QC team data, and returns null,
     * which callers treat the same as no team. Otherwise the filter requires the user with
     * ispersonfail '0', status C and enable 1.
     */
    private DynamicObjectCollection getQcTeam(long userId, long mainOrgId) {
        QFilter qcteamqFilter = BaseDataServiceHelper.getBaseDataFilter("qcbd_qcteammanage",mainOrgId);
        if(qcteamqFilter == null){
            return null;
        }
        qcteamqFilter.and(new QFilter("entryentity.userid.id", "in",userId));
        qcteamqFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
        qcteamqFilter.and(new QFilter("status", "=", "C"));
        qcteamqFilter.and(new QFilter("enable", "=", "1"));
        QFilter[] qFilters = qcteamqFilter.toArray();
        return QueryServiceHelper.query("qcbd_qcteammanage", "qcbd_qcteammanage", "id,name,number,createorg.id,entryentity.userid.id,entryentity.ispersonfail", qFilters, null);
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        List<DynamicObject> sourceRows = e.getSourceRows();
        if(sourceRows == null || sourceRows.isEmpty()){
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        for(DynamicObject data : sourceRows){
            // The source rows are read through fldProperties, so the mapping must supply
            // properties named "org" and "qcteam".
            long mainOrgId = data.getLong(fldProperties.get("org"));
            DynamicObjectCollection qcteam = getQcTeam(userId, mainOrgId);
            if (qcteam == null || qcteam.isEmpty()) {
                continue;
            }
            // When several teams match, the id of the first row returned by the query is used;
            // rows with no matching team keep their qcteam value.
            data.set(fldProperties.get("qcteam"),qcteam.get(0).get("id"));
        }

    }

}
