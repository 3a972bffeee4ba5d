/*
 * List plugin for corrective and preventive bills that handles the "repeatproblem" toolbar button.
 * Before the click runs, a helper shows a tip based on how many rows are selected. On click, it
 * reads the organization and bad-info entry fields of the first selected entry row and opens the
 * repeat-problem report with them.
 */
package kd.qmc.qcqi.formplugin.correctactandpreven;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcqi.business.helper.ProblemNoticeRptHelper;

public class CorrectAndPrevenList extends AbstractListPlugin {

	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the tbmain toolbar so both beforeItemClick and itemClick receive its button
        // clicks.
        addItemClickListeners("tbmain");
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
	  	
	}
    
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key=evt.getItemKey();
		if("repeatproblem".equals(key)) {
    		IListView view=(IListView)this.getView();
    		ListSelectedRowCollection selectRows=view.getSelectedRows();
    		int selectRow=selectRows.size();
    		// 按选中行数给出提示
    		ProblemNoticeRptHelper.showTips(evt,view,selectRow);
    	}
	}
	
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	
		if("repeatproblem".equals(evt.getItemKey())){
    		IListView view=(IListView)this.getView();
            ListSelectedRowCollection selectedRows=view.getSelectedRows();
            // Only the first selected row is used; its entry primary key, not the bill key,
            // matches badinfoentry.id in the query below.
            ListSelectedRow selectRowId=selectedRows.get(0);
            Object rowPk=selectRowId.getEntryPrimaryKeyValue();
            
			  // 获取查询字段值
            String selectProperties="org org.id,"
            		+ "badinfoentry.materialid materialid.id,"
            		+ "badinfoentry.unqualitype unqualitype.id,"
            		+ "badinfoentry.supplierid supplierid.id,"
            		+ "badinfoentry.customerid customerid.id,"
            		+ "badinfoentry.oprworkshopid oprworkshopid.id,"
            		+ "badinfoentry.productionworkshopid productionworkshopid.id,"
            		+ "badinfoentry.lotnumber lotnumber";
            
  	    	// 查询选中分录行的单据信息
     	    DynamicObject rowInfo=QueryServiceHelper.queryOne("qcqi_correctandprevent", selectProperties,
                      new QFilter("badinfoentry.id", "=", rowPk).toArray());
   	    	// If no bill matches the entry key, no report is opened.
   	    	if(rowInfo!=null) {
	            // The same queried row is passed as both arguments to build the report parameters.
	            ReportShowParameter reportShowParameter=CorrectAndPreventEdit.showRepeatRpt(rowInfo, rowInfo);
	            getView().showForm(reportShowParameter);          			
   	    	}
		}
	}
}
