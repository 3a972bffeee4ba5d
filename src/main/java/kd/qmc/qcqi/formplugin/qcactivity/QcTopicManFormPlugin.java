/*
 * Form plugin for a topic bill that fills the awardentry grid with award history. When the bill is
 * bound or after save, submit or audit, and only if its status is "C", it queries
 * qcqi_qcawardmanage bills with status "C" whose qcteamentry.topicid equals this bill's id. The
 * grid is then rebuilt with one row per result. Unaudit empties the award grid, and copy empties
 * qcteamentry.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

//QC课题表单插件：已审核时带出获奖历史
public class QcTopicManFormPlugin extends AbstractFormPlugin{

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //qcqi_qcawardmanage
        //获奖管理_QC奖励历史
        setTopicInfo();
    }

    /**
     * Shared by afterBindData and afterDoOperation, so binding and the listed operations refresh
     * the grid the same way.
     */
    private void setTopicInfo(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String status = (String) model.getValue("billstatus");
        // For any other status the method returns without touching the grid.
        if(!"C".equals(status))
            return;

        long id = (Long) model.getValue("id");
        QFilter awardqFilter = new QFilter("qcteamentry.topicid", "in",  id);
        awardqFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection awards = QueryServiceHelper.query("qcqi_qcawardmanage", "qcqi_qcawardmanage",
                "id,name,billno,enddate_startdate,enddate_enddate,createtime,awarddate,org,billstatus,qcteamentry.topicbillno,qcteamentry.topicname,qcteamentry.topiccomp,qcteamentry.awardhonor,qcteamentry.teamprize,qcteamentry.awardremark", awardqFilter.toArray(), null);

        // With no matching awards the method returns before setAwardEntry, so any existing grid
        // rows are left as they are.
        if(awards == null || awards.isEmpty())
            return;
        //获奖历史
        this.setAwardEntry(model, view, awards);
    }

    /**
     * 获奖历史
     */
    public void setAwardEntry(IDataModel model, IFormView view, DynamicObjectCollection awards) {
        DynamicObjectCollection awardentry = model.getEntryEntity("awardentry");
        // The grid is cleared and redrawn before rows are added, so each refresh rebuilds it and
        // repeated calls do not duplicate rows.
        awardentry.clear();
        model.updateEntryCache(awardentry);

        view.updateView("awardentry");
        for (DynamicObject data : awards) {
            // Each new row is built from the entry's own type and then added through
            // createNewEntryRow.
            DynamicObject d = new DynamicObject(model.getEntryEntity("awardentry").getDynamicObjectType());
            d.set("awardbillno", data.get("billno"));//单据编号
            // The bill type is a fixed localized label, the same on every row.
            d.set("billtype", ResManager.loadKDString("QC获奖管理", "QcTopicManFormPlugin_0", "qmc-qcqi-formplugin"));
            d.set("awardname", data.get("name"));
            d.set("awarddate", data.get("awarddate"));

            // The query returns the honor as an id, so the full qcbd_awardhonor object is loaded
            // from cache before it is set on the row.
            d.set("awardhonor", BusinessDataServiceHelper.loadSingleFromCache(data.getLong("qcteamentry.awardhonor"), "qcbd_awardhonor"));
            d.set("teamprize", data.get("qcteamentry.teamprize"));
            d.set("awardremark", data.get("qcteamentry.awardremark"));

            model.createNewEntryRow("awardentry", d);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String oprKey = args.getOperateKey();
        // Save and submit only change the grid when the status is already "C", because
        // setTopicInfo checks it first.
        if("save".equals(oprKey) || "submit".equals(oprKey) || "audit".equals(oprKey)) {
            setTopicInfo();
        } else if("unaudit".equals(oprKey)) {
            // setTopicInfo leaves the grid untouched when the status is not "C", so unaudit clears
            // the rows here directly.
            DynamicObjectCollection awardentry = this.getModel().getEntryEntity("awardentry");
            awardentry.clear();
            this.getModel().updateEntryCache(awardentry);
            this.getView().updateView("awardentry");
        }

        // This is a separate if, so a copied bill always starts with an empty qcteamentry,
        // whatever the award branch did.
        if("copy".equals(oprKey)) {
            DynamicObjectCollection qcteamentry = this.getModel().getEntryEntity("qcteamentry");
            qcteamentry.clear();
            this.getModel().updateEntryCache(qcteamentry);
            this.getView().updateView("qcteamentry");
        }
    }

}
