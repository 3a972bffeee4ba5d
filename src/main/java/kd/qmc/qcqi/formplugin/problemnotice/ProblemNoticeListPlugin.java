/*
 * Adds behaviour to the problem notice list. When the list is opened with custom parameter
 * "fromProBlemNoticeRpt" equal to "true", the first QFilter it was given fills the default values
 * of the org and createtime common filters. It does this once per page, guarded by a page-cache
 * flag. The "repeatproblem" item first hands the selection count to the report helper. It then
 * queries the selected entry row and opens the repeat-problem report from it.
 */
package kd.qmc.qcqi.formplugin.problemnotice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcqi.business.helper.ProblemNoticeRptHelper;

public class ProblemNoticeListPlugin extends AbstractListPlugin implements ItemClickListener {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String customParamKey = "fromProBlemNoticeRpt";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if ("true".equals(listShowParameter.getCustomParam(customParamKey))) {// 从报表打开时才处理
			// The flag is set after the first pass, so later filter-container inits on the same
			// page keep whatever the user has changed.
			if (Objects.isNull(this.getPageCache().get("isfirst"))) {
				List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
				// The first filter's value is used as the list of org ids, and its nested filters
				// carry the createtime bounds.
				QFilter qFilter = listShowParameter.getListFilterParameter().getQFilters().get(0);
				List<Object> valueList = (List<Object>) qFilter.getValue();
				for (FilterColumn filterColumn : filterColumnList) {
					String fieldName = filterColumn.getFieldName();
					if (StringUtils.equals("org.id", fieldName)) {
						filterColumn.setDefaultValues(
								valueList.stream().map(Object::toString).collect(Collectors.toList()));
					} else if (StringUtils.equals("createtime", fieldName)) {
						List<QFilter.QFilterNest> nests = qFilter.getNests(true);
						List<Object> dateList = new ArrayList<>();
						for (QFilter.QFilterNest filterNest : nests) {
							// Only nests on createtime are kept, each formatted as "yyyy-MM-dd
							// HH:mm:ss" and kept in nest order. A range made of two nests gives
							// two default values.
							if (fieldName.equals(filterNest.getFilter().getProperty())) {
								dateList.add(dateFormat.format(filterNest.getFilter().getValue()));
							}
						}
						filterColumn.setDefaultValues(dateList);
					}
				}
				this.getPageCache().put("isfirst", "false");
			}

		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if ("repeatproblem".equals(evt.getItemKey())) {
			IListView view = (IListView) this.getView();
			ListSelectedRowCollection selectRows = view.getSelectedRows();
			int selectRow = selectRows.size();
			ProblemNoticeRptHelper.showTips(evt, view, selectRow);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("repeatproblem".equals(evt.getItemKey())) {
			IListView view = (IListView) this.getView();
			ListSelectedRowCollection selectedRows = view.getSelectedRows();
			// Only the first selected row is used, and it is looked up by its entry primary key.
			ListSelectedRow selectRowId = selectedRows.get(0);
			Object rowPk = selectRowId.getEntryPrimaryKeyValue();
			// Each column is aliased, for example entryentity.materialid as materialid.id. The
			// flat query row therefore exposes it under that name, and it is passed as both the
			// header and the entry object.
			String selectProperties = "org org.id,entryentity.materialid materialid.id,entryentity.unquaproblem unquaproblem.id,entryentity.supplierid supplierid.id,entryentity.customerid customerid.id,entryentity.oprworkshop oprworkshop.id,entryentity.productionworkshop productionworkshop.id,entryentity.lotnumber lotnumber";
			DynamicObject rowInfo = QueryServiceHelper.queryOne("qcqi_problemnotice", selectProperties,
					new QFilter("entryentity.id", "=", rowPk).toArray());
			// If no entry matches the key, the query returns null and no report opens.
			if (rowInfo != null) {
				// 跳转高级报表，问题重复发生情况表
				ReportShowParameter reportShowParameter = ProblemNoticeRptHelper.showRepeatRpt(rowInfo, rowInfo);
				this.getView().showForm(reportShowParameter);
			}
		}
	}

}
