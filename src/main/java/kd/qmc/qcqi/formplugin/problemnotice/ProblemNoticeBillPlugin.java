/*
 * Drives the edit form of a problem notice bill: each row of the "entryentity" grid can own a
 * "subentryentity" row that holds a severity assessment. When the bill binds data and when a row's
 * material changes, the form enables or locks that row's lot number field. Each entered severity,
 * happen-rate or detection score is checked against the limit in the row's assessment scheme, and
 * the three scores are multiplied into a level score. Setting that level score fires another
 * change that looks up the matching severity level and improvement way. Supplier changes and
 * copies set a feedback status for one bill type, and the "repeatproblem" item opens a report for
 * the current row once the bill has been saved.
 */
package kd.qmc.qcqi.formplugin.problemnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.qmc.qcbd.business.commonmodel.helper.LotNumberHelper;
import kd.qmc.qcbd.business.commonmodel.helper.control.CommonViewControlHelper;
import kd.qmc.qcbd.common.util.ControlUtil;
import kd.qmc.qcbd.common.util.DynamicObjDataUtil;
import kd.qmc.qcbd.common.util.StringQMCUtil;
import kd.qmc.qcqi.business.helper.ProblemNoticeRptHelper;

/**
 * 问题通知单 编辑界面插件
 */
public class ProblemNoticeBillPlugin extends AbstractBillPlugIn
		implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener, CellClickListener {

	@Override
	public void initialize() {
		super.initialize();
		// Registering this plugin as the grid's bind listener is what makes entryGridBindData run.
		// The null check lets the form load when the grid is not on the layout.
		EntryGrid matEntryGrid = this.getView().getControl("entryentity");
		if (matEntryGrid != null) {
			matEntryGrid.addDataBindListener(this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
		this.addItemClickListeners("deleteentry");
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Row clicks reach entryRowClick and cell clicks reach cellClick. The F7 hooks below
		// attach only to the listed controls that are present on the form.
		entryGrid.addRowClickListener(this);
		entryGrid.addCellClickListener(this);
		// F7
		this.addF7Listener("materialcfgid", "measureunitid", "unquaproblem",
				"supplierid", "customerid", "productionworkshop",
				"seriouslevelscheme", "createdepart");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 处理批号逻辑
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
		// This pass runs once per existing row at load, with that row's own material. The last
		// argument is false here and true in the materialid branch of propertyChanged.
		if (!entrys.isEmpty()) {
			for (int i = 0; i < entrys.size(); i++) {
				// 1、由于物料有批号控制和无批号控制就决定了单据上的批号是否锁定填写
				// 2、打开表单时根据已选择的物料设定批号是否可以输入，不能输入的默认不填充批号字段值
				DynamicObject materialInfo = (DynamicObject) entrys.get(i)
						.get("materialid");
				LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), materialInfo, i, false);
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		IDataModel model = this.getModel();
		// A copied bill keeps its feedback statuses, except that rows whose supplier has
		// issuppcolla set get "A" when the bill type id equals the fixed id compared below. Unlike
		// supplierChanged, this never clears a status.
		long billTypeId = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "billtype").getLong("id");
		if (1449229810269209600L == billTypeId) {
			DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
			DynamicObject supplier;

			for (int i = 0; i < entrys.size(); ++i) {
				supplier = entrys.get(i).getDynamicObject("supplierid");
				if (Objects.nonNull(supplier)) {
					if (supplier.getBoolean("issuppcolla")) {
						model.setValue("feedbackstatus", "A", i);
					}
				}
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("repeatproblem".equals(evt.getItemKey())) {
			// 通知单未保存时，点击查询提示
			Boolean exists = QueryServiceHelper.exists("qcqi_problemnotice", model.getDataEntity().getPkValue());
			if (!exists) {
				String tips = ResManager.loadKDString("当前单据未保存，无法查询，请保存单据后再查询。",
						"ProblemNoticeBillPlugin_0", "qmc-qcqi-formplugin");
				this.getView().showTipNotification(tips);
				evt.setCancel(true);
				return;
			}

			EntryGrid grid = this.getControl("entryentity");
			// The helper gets the event together with the number of selected grid rows.
			int selectRow = grid.getSelectRows().length;
			ProblemNoticeRptHelper.showTips(evt, view, selectRow);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("repeatproblem".equals(evt.getItemKey())) {
			// The report is built from the grid's current row, not the selection, combined with
			// the header data.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			// 跳转高级报表，问题重复发生情况表
			ReportShowParameter reportShowParameter = ProblemNoticeRptHelper.showRepeatRpt(dataEntity, entryRowEntity);
			this.getView().showForm(reportShowParameter);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Keys that are registered but not handled here (supplier, customer, workshop, scheme)
		// open their F7 lists unfiltered. The measure unit list is checked against the material
		// read without a row index, which is the current row's material.
		switch (key) {
		// 计量单位
		case "measureunitid":
			IFormView view = this.getView();
			DynamicObject mat = (DynamicObject) this.getModel().getValue("materialid");
			ControlUtil.unitCheck(e, view, mat);
			break;
		// 不良原因
		case "materialcfgid":
		case "unquaproblem":
			Object value = this.getModel().getValue("billtype");
			if (value == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单据类型。", "ProblemNoticeBillPlugin_1",
								"qmc-qcqi-formplugin"));
				e.setCancel(true);
			}
			break;
		case "createdepart":
			List<Long> orgIds = new ArrayList<>(1);
			orgIds.add(
					DynamicObjDataUtil.getDynamicObjectPK(DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "org")));
			CommonViewControlHelper.beforeRelationOrgF7(e, orgIds);
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String fieldName = e.getProperty().getName();// 变化的字段名
		ChangeData[] changeSet = e.getChangeSet();
		// Score fields live in the sub-entry, so for them parentRowIndex picks the owning material
		// row. For fields on the material grid itself, rowIndex is the row that changed.
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();// 变化后的值
			int rowIndex = changeData.getRowIndex();// 操作的行
			int parentRowIndex = changeData.getParentRowIndex();//所处的整单行
			
			switch (fieldName) {
			// 物料
			case "materialid":
				DynamicObject material = (DynamicObject) newValue;
				LotNumberHelper.lotnumberEnable(this.getModel(), this.getView(), material, rowIndex, true);
				break;
			case "lotnumber":
				// 如果物料为空，批号不能输入
				DynamicObject materialDyo = (DynamicObject) model.getValue("materialid", rowIndex);
				String lotNumber = (String) model.getValue("lotnumber", rowIndex);
				if (materialDyo == null && !"".equals(lotNumber)) {
					// 物料为空，批号不能有值
					model.setValue("lotnumber", "", rowIndex);
					view.showTipNotification(
							ResManager.loadKDString("请先选择物料，再输入批号。", "ProblemNoticeBillPlugin_7", "qmc-qcqi-formplugin"));
				}
				break;

			// 严重性得分
			case "seriousscore":
				// For example, with a scheme seriousmax of 10, entering 12 shows the tip and
				// clearSubValue resets this score, the level score, the level and the improvement
				// way. The recount after it then writes 0.
				BigDecimal seriousScore = (BigDecimal) newValue;
				DynamicObject seriousLevelScheme = (DynamicObject) model
						.getValue("seriouslevelscheme",parentRowIndex);
				if (seriousScore.compareTo(seriousLevelScheme.getBigDecimal("seriousmax")) > 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("录入的数据应小于等于“严重程度评估方案”中“严重性最大值”。",
									"ProblemNoticeBillPlugin_3", "qmc-qcqi-formplugin"));
					clearSubValue("seriousscore");
				}
				// The level score is recounted whether or not the value was cleared, so a valid
				// entry updates the product straight away.
				this.countSeriousLevelScore(parentRowIndex);
				break;
			// 发生频率得分
			case "happenratescore":
				BigDecimal happenRateScore = (BigDecimal) newValue;
				seriousLevelScheme = (DynamicObject) model
						.getValue("seriouslevelscheme",parentRowIndex);
				BigDecimal happenrateMax = seriousLevelScheme.getBigDecimal("happenratemax");
				if (happenRateScore.compareTo(happenrateMax) > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("录入的数据应小于等于“严重程度评估方案”中的“发生频率最大值”。",
							"ProblemNoticeBillPlugin_4", "qmc-qcqi-formplugin"));
					clearSubValue("happenratescore");
				}
				this.countSeriousLevelScore(parentRowIndex);
				break;
			// 探测度得分
			case "searchdeepscore":
				BigDecimal searchDeepScore = (BigDecimal) newValue;
				seriousLevelScheme = (DynamicObject) model
						.getValue("seriouslevelscheme",parentRowIndex);
				BigDecimal searchDeepMax = seriousLevelScheme.getBigDecimal("searchdeepmax");
				if (searchDeepScore.compareTo(searchDeepMax) > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("录入的数据应小于等于“严重程度评估方案”中“探测度最大值”。",
							"ProblemNoticeBillPlugin_5", "qmc-qcqi-formplugin"));
					clearSubValue("searchdeepscore");
				}
				this.countSeriousLevelScore(parentRowIndex);
				break;
			// 严重程度得分
			case "seriouslevelscore":
				// This branch runs when countSeriousLevelScore writes its result through setValue,
				// and it maps the product onto the scheme's ranges.
				BigDecimal seriousLevelScore = (BigDecimal) newValue;
				seriousLevelScheme = (DynamicObject) model
						.getValue("seriouslevelscheme",parentRowIndex);
				this.setValueBySeriousLevelScore(seriousLevelScheme, seriousLevelScore, parentRowIndex);
				break;
			case "seriouslevelscheme":
				// Only a move between empty and filled adds or removes the sub-entry row.
				this.seriousSchemeChange(changeData);
				break;
			case "supplierid":
				// Each changed supplier sets or clears the feedback status of its own row.
				this.supplierChanged((DynamicObject) newValue, rowIndex);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Going from empty to a scheme adds one sub-entry row, and going from a scheme to empty
	 * deletes row 0 if there is one. Switching from one scheme to another leaves the row and its
	 * scores as they are.
	 */
	private void seriousSchemeChange(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int subEntryRowCount = this.getModel().getEntryRowCount("subentryentity");
		if (Objects.isNull(oldValue) && Objects.nonNull(newValue)) {
			this.getModel().createNewEntryRow("subentryentity");
		} else if (Objects.isNull(newValue) && Objects.nonNull(oldValue)) {
			if (subEntryRowCount != 0) {
				this.getModel().deleteEntryRow("subentryentity", 0);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate operate = (AbstractOperate) e.getSource();
		String opKey = operate.getOperateKey();
		EntryGrid grid = this.getView().getControl("entryentity");
		// 获取分录行数
		int rowCount = this.getModel().getEntryEntity("entryentity").getRowCount();

		int[] selectRow = grid.getSelectRows();
		if ("previousentry".equals(opKey)) {
			if (selectRow.length == 0) {
				return;
			}
			// The tip only informs and does not cancel the operation. For example, a selection of
			// {0, 2} has minimum 0, so the tip shows.
			OptionalInt min = Arrays.stream(selectRow).min();
			if (0 == min.getAsInt()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前数据为第一行。",
								"ProblemNoticeBillPlugin_8", "qmc-qcqi-formplugin"));
			}
		}
		if ("nextentry".equals(opKey)) {
			if (selectRow.length == 0) {
				return;
			}
			// With 5 rows, a selection whose highest index is 4 shows the last-row tip.
			OptionalInt max = Arrays.stream(selectRow).max();
			if (rowCount - 1 == max.getAsInt()) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("当前数据为最后一行。",
								"ProblemNoticeBillPlugin_9", "qmc-qcqi-formplugin"));
			}
		}
	}

	/**
	 * Keys whose control is not on the form are skipped quietly.
	 */
	private void addF7Listener(String... baseData) {
		for (String str : baseData) {
			BasedataEdit f7Control = this.getView().getControl(str);
			if (f7Control != null) {
				f7Control.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * 清空整个分录的属性
	 * @param fieldName
	 */
	private void clearSubValue(String fieldName) {
		// Works on row 0 of the sub-entry the model has loaded now, which is that of the current
		// material row. Between beginInit and endInit the sets raise no property changes, so
		// clearing does not set off the score handlers again. The cache update and updateView
		// calls then refresh what is shown.
		DynamicObjectCollection subEntryEntity = this.getModel()
				.getEntryEntity("subentryentity");
		DynamicObject subDynObject = subEntryEntity.get(0);
		this.getModel().beginInit();
		subDynObject.set(fieldName, 0);
		subDynObject.set("seriouslevelscore", 0);
		subDynObject.set("seriouslevel", null);
		subDynObject.set("improveway", null);
		this.getModel().endInit();
		this.getModel().updateEntryCache(subEntryEntity);
		this.getView().updateView(fieldName, 0);
		this.getView().updateView("seriouslevelscore", 0);
		this.getView().updateView("seriouslevel", 0);
		this.getView().updateView("improveway", 0);
	}

	/**
	 * 获取子分录
	 * 
	 * @param parentRowIndex
	 * @return
	 */
	private DynamicObjectCollection getSubEntry(int parentRowIndex) {
		// 获取数据包
		DynamicObject billObj = this.getModel().getDataEntity(true);
		// 获取p分录数据
		DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("entryentity");
		// 获取子分录数据
		DynamicObject parentRowObj = parentRowObjs.get(parentRowIndex);
		// Unlike clearSubValue and countSeriousLevelScore, this reads the sub-entry through the
		// explicit parent row index taken from the full data entity.
		return parentRowObj.getDynamicObjectCollection("subentryentity");
	}

	/**
	 * 计算严重性得分
	 * 
	 * @param parentRowIndex
	 */
	private void countSeriousLevelScore(int parentRowIndex) {
		// The product is computed only when all three scores are non-zero, and any zero yields 0.
		// For example 3, 4 and 2 give 24, while 3, 0 and 2 give 0. setValue on row 0 under
		// parentRowIndex raises the seriouslevelscore change that picks the level.
		DynamicObjectCollection subEntryEntity = this.getModel()
				.getEntryEntity("subentryentity");
		DynamicObject subDynObject = subEntryEntity.get(0);
		BigDecimal seriousScore = subDynObject.getBigDecimal("seriousscore");
		BigDecimal happenRateScore = subDynObject.getBigDecimal("happenratescore");
		BigDecimal searchDeepScore = subDynObject.getBigDecimal("searchdeepscore");
		int condition1 = seriousScore.compareTo(BigDecimal.ZERO);
		int condition2 = happenRateScore.compareTo(BigDecimal.ZERO);
		int condition3 = searchDeepScore.compareTo(BigDecimal.ZERO);
		if (condition1 != 0 && condition2 != 0 && condition3 != 0) {
			// seriousScore * happenRateScore * searchDeepScore
			BigDecimal seriousLevelScore = seriousScore.multiply(happenRateScore);
			seriousLevelScore = seriousLevelScore.multiply(searchDeepScore);
			// 保存
			this.getModel().setValue("seriouslevelscore", seriousLevelScore, 0, parentRowIndex);
		} else {
			this.getModel().setValue("seriouslevelscore", BigDecimal.ZERO, 0, parentRowIndex);
		}
	}

	private void setValueBySeriousLevelScore(DynamicObject seriousLevelScheme, BigDecimal newValue, int matRowIndex) {
		// If no range matches, both stay null and the previous level and improvement way are
		// cleared.
		DynamicObject seriousLevel = null;
		DynamicObject improveWay = null;
		DynamicObjectCollection eavSchemeEntry = seriousLevelScheme.getDynamicObjectCollection("eavschemeentry");
		DynamicObject dynObj;
		BigDecimal levelStart;
		BigDecimal levelEnd;
		Iterator<DynamicObject> iterator = eavSchemeEntry.iterator();
		// Each range is open at the start and closed at the end, (levelstart, levelend], and every
		// entry is checked, so the last match wins. With ranges (0,50] and (50,100], a score of 50
		// falls in the first range. A score of 0 matches neither.
		while (iterator.hasNext()) {
			dynObj = iterator.next();
			levelStart = dynObj.getBigDecimal("levelstart");
			levelEnd = dynObj.getBigDecimal("levelend");
			if (newValue.compareTo(levelStart) > 0 && newValue.compareTo(levelEnd) <= 0) {
				seriousLevel = dynObj.getDynamicObject("seriouslevel_s");
				improveWay = dynObj.getDynamicObject("improveway");
			}
		}

		// The values are set straight on the data object, so no change events fire, and updateView
		// refreshes sub-entry row 0 on screen.
		DynamicObjectCollection subEntry = this.getSubEntry(matRowIndex);
		DynamicObject subDynObject = subEntry.get(0);
		subDynObject.set("seriouslevel", seriousLevel);
		subDynObject.set("improveway", improveWay);
		this.getView().updateView("seriouslevel", 0);
		this.getView().updateView("improveway", 0);
	}

	/**
	 * Applies the lot number lock to each grid row as it binds, using the materialid column of
	 * entryentity.
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// 处理批号逻辑
		LotNumberHelper.lotnumberEntryGridBind(this.getModel(), this.getView(), e, "entryentity",
				"materialid");
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		// Clicking a materialqty or details cell with no bill type only shows a tip. The click
		// goes ahead.
		if (StringQMCUtil.inside(evt.getFieldKey(),
				new String[] { "materialqty", "details" })) {
			Object value = this.getModel().getValue("billtype");
			if (value == null) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单据类型。", "ProblemNoticeBillPlugin_1",
								"qmc-qcqi-formplugin"));
			}
		}
	}

	/**
	 * Required by CellClickListener, and double clicks do nothing.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		// If the clicked row has a scheme and the sub-entry does not hold exactly one row, a row
		// is added. For example, a row whose scheme was set before this form loaded shows 0
		// sub-entry rows, and clicking it adds one.
		Object value = this.getModel().getValue("seriouslevelscheme", row);
		int subEntryRowCount = this.getModel().getEntryRowCount("subentryentity");
		if (Objects.nonNull(value) && subEntryRowCount != 1) {
			this.getModel().createNewEntryRow("subentryentity");
		}
	}
	
	private void supplierChanged(DynamicObject supplier, int rowIndex) {
        IDataModel model = getModel();
        long billTypeId = DynamicObjDataUtil.getDataModelDynamicObjectData(model, 
                "billtype").getLong("id");
        // The status becomes "A" only for the fixed bill type id with a supplier whose issuppcolla
        // is set. Any other case, including a cleared supplier, resets it to null.
        if (1449229810269209600L == billTypeId && Objects.nonNull(supplier) && supplier.getBoolean("issuppcolla")) {
            model.setValue("feedbackstatus", "A", rowIndex);
        } else {
            model.setValue("feedbackstatus", null, rowIndex);
        }
    }
}
