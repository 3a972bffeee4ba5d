/*
 * Keeps a side listbox in step with the execution-plan rows of a quality-control activity bill. It
 * fills plan rows from the chosen activity template and team-member rows from the chosen QC team,
 * and sets the activityprog code from the dates and the bill status. It also locks the form for
 * users who are not active members of the team. registerListener wires listbox clicks and F7
 * selection, and propertyChanged reacts to edits of the template, team and completion date.
 * afterBindData repeats the same filling on load. Each listbox item id is the zero-based row index
 * in qcmanagentry, which listboxClick relies on to select the matching grid row.
 */
package kd.qmc.qcqi.formplugin.qcactivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.qmc.qcqi.common.utils.CommonUtil;

/**
 *
 *  质检活动管理单
 *
 */

public class QcActManageFormPlugin extends AbstractBillPlugIn implements ListboxClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Listbox listboxap = this.getControl("listboxap");
        listboxap.addListboxClickListener(this);
        BasedataEdit qcteam = this.getView().getControl("qcteam");
        if(qcteam != null)
            qcteam.addBeforeF7SelectListener(this);
        BasedataEdit chargeuser = this.getView().getControl("chargeuser");
        if(chargeuser != null)
            chargeuser.addBeforeF7SelectListener(this);
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        String key = event.getItemId();
        // The item id is the row index as text, so for example item "2" selects the third row of
        // qcmanagentry; an id that is not a number throws NumberFormatException.
        int j = Integer.parseInt(key);
        EntryGrid qcmanagentry = this.getView().getControl("qcmanagentry");
        qcmanagentry.selectRows(j);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for(ChangeData changeData: changeSet){
            Object newValue = changeData.getNewValue();
            IDataModel model = getModel();
            // A null new value ends the whole handler rather than skipping one change, so clearing
            // a field leaves the existing rows and progress code as they were.
            if(newValue==null)
                return;
            switch(propName){
                case "activitytemplate":
                    activityTemplateChange(newValue, model);
                    break;
                case "qcteam":
                    qcTeamChange(newValue, model);
                    break;
                case "activitycomp":
                    activityCompChange(newValue, model);
                    break;
            }
        }
    }

    /**
     * Replaces every plan row with one row per template step, in template order, and adds a
     * listbox item per step whose id is the step's index. A template with no steps returns before
     * anything is cleared, so the old rows stay.
     */
    private void activityTemplateChange(Object newValue, IDataModel model) {
        DynamicObject activitytemplate = (DynamicObject) newValue;
        DynamicObjectCollection activitystep = activitytemplate.getDynamicObjectCollection("entryentity");
        Listbox listboxap = this.getControl("listboxap");
        if(activitystep==null || activitystep.size()== 0)
            return;
        //先清掉所有行，重新插入
        DynamicObjectCollection qcmanagentry = model.getEntryEntity("qcmanagentry");
        qcmanagentry.clear();
        // The cache and grid are refreshed right after clearing, so the grid is empty before the
        // new rows are created.
        model.updateEntryCache(qcmanagentry);
        this.getView().updateView("qcmanagentry");
        List<ListboxItem> itemlist = new ArrayList<>(activitystep.size());
        for(int i = 0;i<activitystep.size();i++){
            DynamicObject entry = activitystep.get(i);
            DynamicObject stepname = entry.getDynamicObject("stepname");
            // Each step must have a stepname, because its name is read here; using index i as the
            // id lets listboxClick select row i.
            ListboxItem listboxItem = new ListboxItem(String.valueOf(i), stepname.getString("name"));
            itemlist.add(listboxItem);

            DynamicObject d = new DynamicObject(model.getEntryEntity("qcmanagentry").getDynamicObjectType());
            d.set("activitystep",stepname);
            model.createNewEntryRow("qcmanagentry",d);
        }
        listboxap.addItems(itemlist);
        // Makes the first step, id "0", the active item; this holds because the step list was
        // checked to be non-empty above.
        listboxap.activeItem("0");
    }

    private void qcTeamChange(Object newValue, IDataModel model) {
        //先清掉所有行，重新插入
        DynamicObject qcteam = (DynamicObject)newValue;
        if(qcteam != null) {
            // Existing member rows are dropped before setQcTeam appends, so choosing another team
            // never mixes the members of two teams.
            model.getEntryEntity("qcteamentry").clear();
            model.updateEntryCache(model.getEntryEntity("qcteamentry"));
            setQcTeam(model, qcteam);
        }
    }

    private void activityCompChange(Object newValue, IDataModel model) {
        Date activitycomp = (Date) newValue;
        // Both dates are formatted as yyyy-MM-dd, so the time of day plays no part in the
        // comparison.
        SimpleDateFormat  formatter=new SimpleDateFormat ("yyyy-MM-dd");
        String activitycompString = formatter.format(activitycomp);
        // A positive CommonUtil.timeCompare of today's date against the completion date gives code
        // B; zero or negative gives A.
        if(CommonUtil.timeCompare(getCurrentTime(), activitycompString) > 0){
            model.setValue("activityprog","B");
        }else{
            model.setValue("activityprog","A");
        }
    }

    public static String getCurrentTime(){
        //1.获取当前时间
        Date currentTime = new Date();
        //2.把Date--》String
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
        // Returns today's date in the default time zone, in the same yyyy-MM-dd pattern that the
        // comparisons with the bill's dates use.
        return formatter.format(currentTime);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The progress code is recalculated on every load, so it reflects the current date rather
        // than the stored value.
        setActivityStatus();
        IDataModel model = this.getModel();
        DynamicObject doMain = model.getDataEntity();
        DynamicObjectType dotMain = doMain.getDynamicObjectType();
        DynamicProperty dpTmp = dotMain.getProperty("activityprog");
        int propOrdinal = dpTmp.getOrdinal();
        DataEntityState desMain = doMain.getDataEntityState();
        // Clears the business-changed flag of activityprog, so a value set only by the
        // recalculation is not counted as a user edit of the loaded bill.
        desMain.setBizChanged(propOrdinal, false);

        //侧边列表项赋值
        DynamicObjectCollection qcmanagentry = model.getEntryEntity("qcmanagentry");
        Listbox listboxap = this.getControl("listboxap");
        // The list is sized to the stored plan rows, or to 0 when there are none.
        List<ListboxItem> itemlist = new ArrayList<>(qcmanagentry!=null&&qcmanagentry.size()> 0?qcmanagentry.size():0);
        if(qcmanagentry!=null&&qcmanagentry.size()> 0) {
            for(int i = 0;i<qcmanagentry.size();i++){
                DynamicObject entry = qcmanagentry.get(i);
                DynamicObject stepname = entry.getDynamicObject("activitystep");
                // Each stored plan row must hold an activitystep, because its name becomes the
                // listbox text and the row index becomes the item id.
                ListboxItem listboxItem = new ListboxItem(String.valueOf(i), stepname.getString("name"));
                itemlist.add(listboxItem);
            }
            listboxap.addItems(itemlist);
        }

        //qcteam小组成员表项赋值
        DynamicObjectCollection qcteamentry = model.getEntryEntity("qcteamentry");
        DynamicObject qcteam = (DynamicObject) model.getValue("qcteam");
        // Member rows are built from the team only when the bill stores none and a team is set.
        // Otherwise the stored rows are kept, and the sex column is shown instead of gender.
        if((qcteamentry == null || qcteamentry.isEmpty()) && qcteam != null){
            //先清掉所有行，重新插入
            model.getEntryEntity("qcteamentry").clear();
            model.updateEntryCache(model.getEntryEntity("qcteamentry"));
            setQcTeam(model, qcteam);
        }else{
            this.getView().setVisible(true,"sex");
            this.getView().setVisible(false,"gender");
        }
        //执行计划表项赋值
        DynamicObject activitytemplate = (DynamicObject) model.getValue("activitytemplate");
        DynamicObjectCollection activitystep = activitytemplate == null ? null : activitytemplate.getDynamicObjectCollection("entryentity");
        // Plan rows come from the template only when the bill stores none. In that case the
        // listbox loop above added nothing, so itemlist holds only the template steps.
        if( (qcmanagentry == null || qcmanagentry.isEmpty()) && activitystep != null && activitystep.size() > 0 ){
            //先清掉所有行，重新插入
            DynamicObjectCollection qcmanagentryre = model.getEntryEntity("qcmanagentry");
            qcmanagentryre.clear();
            model.updateEntryCache(model.getEntryEntity("qcmanagentry"));
            this.getView().updateView("qcmanagentry");

            for(int i = 0;i<activitystep.size();i++){
                DynamicObject entry = activitystep.get(i);
                DynamicObject stepname = entry.getDynamicObject("stepname");
                ListboxItem listboxItem = new ListboxItem(String.valueOf(i), stepname.getString("name"));
                itemlist.add(listboxItem);

                DynamicObject d = new DynamicObject(model.getEntryEntity("qcmanagentry").getDynamicObjectType());
                d.set("activitystep",stepname);
                model.createNewEntryRow("qcmanagentry",d);
            }
            listboxap.addItems(itemlist);
        }

        // Without a team there is no membership check, and the form stays fully editable.
        if (qcteam == null) {
            return;
        }
        boolean isTeamUser = false;
        String userId = RequestContext.get().getUserId();

        //校验当前用户是否有权限保存，不是有效小组成员，无法保存修改
        DynamicObjectCollection qcteamentryentity = (DynamicObjectCollection) qcteam.get("entryentity");
        // Looks for the logged-in user among the team's members, skipping those flagged
        // ispersonfail and comparing the user's primary key as a string with the request's user
        // id.
        for (DynamicObject data : qcteamentryentity) {
            if (data.getBoolean("ispersonfail")) {
                continue;
            }
            DynamicObject user = (DynamicObject) data.get("userid");
            if(user != null && userId.equals(user.getPkValue().toString())){
                isTeamUser = true;
                break;
            }
        }
        // Users who are not members get the three panels disabled and the delete, save, submit,
        // unsubmit, submit-and-new and push buttons hidden.
        if(!isTeamUser){
            this.getView().setEnable(false,"fs_baseinfo");
            this.getView().setEnable(false,"teaminfo");
            this.getView().setEnable(false,"actinfo");
            this.getView().setVisible(false,"bar_del");
            this.getView().setVisible(false,"bar_save");
            this.getView().setVisible(false,"bar_submit");
            this.getView().setVisible(false,"bar_unsubmit");
            this.getView().setVisible(false,"bar_submitandnew");
            this.getView().setVisible(false,"barpush");
        }

    }

    /**
     * For billstatus C, a non-negative timeCompare of the completion date against the actual date
     * gives D and a negative one gives C. Any other status uses the same today-versus-completion
     * rule as activityCompChange. A missing date returns before the view refresh, leaving
     * activityprog unchanged.
     */
    private void setActivityStatus() {
        IDataModel model = this.getModel();
        String status = (String) model.getValue("billstatus");
        SimpleDateFormat  formatter=new SimpleDateFormat ("yyyy-MM-dd");
        if("C".equals(status)){
            Date activityactual = (Date) model.getValue("activityactual");
            Date activitycomp = (Date) model.getValue("activitycomp");
            if(activityactual == null || activitycomp == null)
                return;
            String activityactualString = formatter.format(activityactual);
            String activitycompString = formatter.format(activitycomp);
            if(CommonUtil.timeCompare(activitycompString, activityactualString) >= 0){
                model.setValue("activityprog","D");
            }else{
                model.setValue("activityprog","C");
            }
        }else{
            Date activitycomp = (Date) model.getValue("activitycomp");
            if(activitycomp == null)
                return;
            String activitycompString = formatter.format(activitycomp);
            if(CommonUtil.timeCompare(getCurrentTime(), activitycompString) > 0){
                model.setValue("activityprog","B");
            }else{
                model.setValue("activityprog","A");
            }
        }
        //界面更新
        this.getView().updateView("activityprog");
    }

    //质量小组数据初始化
    private void setQcTeam(IDataModel model, DynamicObject qcteam){
        // Appends one row per member who is not flagged ispersonfail and has a user. It copies the
        // role and duty, and reads the gender from the bos_user record loaded from the cache.
        this.getView().updateView("qcteamentry");
        DynamicObjectCollection qcteamentryentity = (DynamicObjectCollection) qcteam.get("entryentity");
        for (DynamicObject data : qcteamentryentity) {
            if (data.getBoolean("ispersonfail")) {
                continue;
            }
            DynamicObject d = new DynamicObject(model.getEntryEntity("qcteamentry").getDynamicObjectType());
            DynamicObject user = (DynamicObject) data.get("userid");
            if(user == null)
                continue;
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
            d.set("userid",userInfo);
            // The columns switch from sex to gender only when at least one member row is added.
            this.getView().setVisible(false,"sex");
            this.getView().setVisible(true,"gender");
            d.set("gender",userInfo.getString("gender"));
            d.set("roleval",data.get("roleval"));
            d.set("perfduty",data.get("perfduty"));
            model.createNewEntryRow("qcteamentry",d);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch (key) {
            case ("qcteam"):
                String userId = RequestContext.get().getUserId();
                // The user id is parsed to a long, and a non-numeric id throws
                // NumberFormatException.
                QFilter qFilter = new QFilter("entryentity.userid.id", "in", Long.parseLong(userId));
                qFilter.and(new QFilter("entryentity.ispersonfail", "=", '0'));
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;

            case ("chargeuser"):
                break;

        }

    }

}
