/*
 * Checks a corrective and preventive action bill after each record is imported into the form
 * model. It collects error texts by row number and cancels the import if there are any. Header
 * checks go under key 0: a sealed or unrelated initiating department, out-of-range dates, and
 * steps that hold content the chosen template does not include. Rows of the bad-info entry and of
 * each step entry with a date field add their errors under their own row index. Along the way it
 * sets the progress field and, where unit and quantity pass, the base-unit quantity.
 */
package kd.qmc.qcqi.formplugin.correctactandpreven;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.qmc.qcbd.business.commonmodel.util.ImportUtil;
import kd.qmc.qcbd.common.util.DataImportUtil;
import kd.qmc.qcqi.common.utils.CorrectAndPrevenUtil;

public class CapImportPlugin extends AbstractBillPlugIn {

	private static final String RESOURCEID = "CapImportPlugin";
	private static final String SYSTEMTYPE = "qmc-qcqi-formplugin";

	public CapImportPlugin() {
		// Field initializers run before the constructor body, so the map already exists when
		// setStepMap fills it; the same map is returned and assigned back to itself.
		stepMap = setStepMap();
	}

	private Map<String,String> stepMap = new HashMap<>(16);

	/**
	 * Keys "1" to "9" match both the numbers in a template's selectedstep list and the suffixes of
	 * the entry_step1 to entry_step9 entries, so one step number finds its label and its entry.
	 */
	private Map<String,String> setStepMap() {
		stepMap.put("1", ResManager.loadKDString("快速反应", "CorrectAndPrevenConst_0", "qmc-qcqi-common"));
		stepMap.put("2", ResManager.loadKDString("建立团队", "CorrectAndPrevenConst_1", "qmc-qcqi-common"));
		stepMap.put("3", ResManager.loadKDString("描述问题", "CorrectAndPrevenConst_2", "qmc-qcqi-common"));
		stepMap.put("4", ResManager.loadKDString("临时对策", "CorrectAndPrevenConst_3", "qmc-qcqi-common"));
		stepMap.put("5", ResManager.loadKDString("原因分析", "CorrectAndPrevenConst_4", "qmc-qcqi-common"));
		stepMap.put("6", ResManager.loadKDString("纠正措施", "CorrectAndPrevenConst_5", "qmc-qcqi-common"));
		stepMap.put("7", ResManager.loadKDString("效果确认", "CorrectAndPrevenConst_6", "qmc-qcqi-common"));
		stepMap.put("8", ResManager.loadKDString("预防措施", "CorrectAndPrevenConst_7", "qmc-qcqi-common"));
		stepMap.put("9", ResManager.loadKDString("问题关闭", "CorrectAndPrevenConst_8", "qmc-qcqi-common"));
		return stepMap;
	}

	/**
	 * Returns a read-only view so the labels cannot be changed through the getter.
	 */
	private Map<String,String> getStepMap() {
		return Collections.unmodifiableMap(stepMap);
	}
	/**
	 * Runs once per imported record; any error list left in erMap at the end cancels that record
	 * with those messages.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel model = this.getModel();
		Map<String, Object> sourceData = e.getSourceData();
		List<String> mainList = new ArrayList<>(16);
		// A TreeMap keeps row keys ascending, so messages are reported in row order; key 0 carries
		// the header errors and also takes entry row 0's errors.
		Map<Integer, List<String>> erMap = new TreeMap<>();
		// Without source data no check runs, erMap stays empty and the record is not cancelled.
		if(Objects.nonNull(sourceData)){
			DynamicObject initiateorg = (DynamicObject) model.getValue("org");
			DynamicObject initiatedpt = (DynamicObject) model.getValue("initiatedpt");
			if (initiatedpt != null && ImportUtil.unitOrgIsFreeze(initiatedpt.getLong("id"))) {
				mainList.add(ResManager.loadKDString("发起部门已封存。", "CapImportPlugin_0", SYSTEMTYPE));
			}
			if (initiateorg != null && initiatedpt != null) {
				// Fetches the departments tied to the initiating org across the org-unit and
				// administrative views; a null or empty result skips the check instead of failing
				// it.
				List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
						OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), (Long) initiateorg.getPkValue(), false);
				if (deptids != null && !deptids.isEmpty()
						&& !deptids.contains(initiatedpt.getPkValue())) {
					mainList.add(
							ResManager.loadKDString("发起部门不是发起组织委托的行政组织。", "CapImportPlugin_1", SYSTEMTYPE));
				}
			}
			Date initialDate = (Date) model.getValue("initialdate");
			Date planCloseTime = (Date) model.getValue("planclosetime");
			Date infactCloseTime = (Date) model.getValue("infactclosetime");
			Date fiinishtimedp = (Date) model.getValue("fiinishtimedp");
			Date fiinishtimecas = (Date) model.getValue("fiinishtimecas");
			Date fiinishtimecms = (Date) model.getValue("fiinishtimecms");
			Date fiinishtimepms = (Date) model.getValue("fiinishtimepms");
			Date fiinishtimepls = (Date) model.getValue("fiinishtimepls");
			// The message text is the key, so each of these six dates reports its own message;
			// HashMap order means their messages come in no fixed order.
			Map<String,Date> dateMap = new HashMap<>(6);
			dateMap.put(ResManager.loadKDString("发起时间超出范围。", "CapImportPlugin_2", SYSTEMTYPE), initialDate);
			dateMap.put(ResManager.loadKDString("简易模板描述问题：完成时间超出范围。", "CapImportPlugin_3", SYSTEMTYPE), fiinishtimedp);
			dateMap.put(ResManager.loadKDString("简易模板原因分析：完成时间超出范围。", "CapImportPlugin_4", SYSTEMTYPE), fiinishtimecas);
			dateMap.put(ResManager.loadKDString("简易模板纠正措施：完成时间超出范围。", "CapImportPlugin_5", SYSTEMTYPE), fiinishtimecms);
			dateMap.put(ResManager.loadKDString("简易模板预防措施：完成时间超出范围。", "CapImportPlugin_6", SYSTEMTYPE), fiinishtimepms);
			dateMap.put(ResManager.loadKDString("简易模板问题关闭，完成时间超出范围。", "CapImportPlugin_7", SYSTEMTYPE), fiinishtimepls);
			// Only the plan and actual close dates clear this flag, because they are the date
			// inputs to the progress calculation; other bad dates still let progress be set.
			boolean canProgress = true;
			for(Map.Entry<String, Date> stringDateEntry : dateMap.entrySet()){
				Date value = stringDateEntry.getValue();
				if(value!=null && !DataImportUtil.dateCheck(value)){
					mainList.add(stringDateEntry.getKey());
				}
			}
			if(planCloseTime!= null && !DataImportUtil.dateCheck(planCloseTime)){
				mainList.add(ResManager.loadKDString("计划关闭时间超出范围。", "CapImportPlugin_8", SYSTEMTYPE));
				canProgress = false;
			}
			if(infactCloseTime!= null && !DataImportUtil.dateCheck(infactCloseTime)){
				mainList.add(ResManager.loadKDString("实际关闭时间超出范围。", "CapImportPlugin_9", SYSTEMTYPE));
				canProgress = false;
			}
			if(canProgress){
				String progress = CorrectAndPrevenUtil.computeProgress((String) model.getValue("billstatus"), planCloseTime, infactCloseTime);
				model.setValue("progress",progress);
			}
			DynamicObject templet = (DynamicObject) model.getValue("templet");
			StringBuilder errInfo = new StringBuilder();
			String errInfoInit = ResManager.loadKDString("导入的报告模板不包含步骤：", "CapImportPlugin_10", SYSTEMTYPE);
			errInfo.append(errInfoInit);
			if(Objects.nonNull(templet)){
				String selectedStep = templet.getString("selectedstep");
				// For the template with this number, selectedStep becomes empty and the
				// simple-template fields are not checked, so every step entry 1 to 9 that has rows
				// is reported.
				if(StringUtils.equals("JZYFCSMB-000003",templet.getString("number"))){
					selectedStep = "";
				} else {
					// Insertion order fixes the order in which the simple-template labels appear
					// in the message.
					Map<String,String> simpleMap = new LinkedHashMap<>(5);
					simpleMap.put("desproblem", ResManager.loadKDString("简易模板描述问题", "CapImportPlugin_11", SYSTEMTYPE));
					simpleMap.put("analyreason", ResManager.loadKDString("简易模板原因分析", "CapImportPlugin_12", SYSTEMTYPE));
					simpleMap.put("correctact", ResManager.loadKDString("简易模板纠正措施", "CapImportPlugin_13", SYSTEMTYPE));
					simpleMap.put("preventact", ResManager.loadKDString("简易模板预防措施", "CapImportPlugin_14", SYSTEMTYPE));
					simpleMap.put("proclose", ResManager.loadKDString("简易模板问题关闭", "CapImportPlugin_15", SYSTEMTYPE));
					for (Map.Entry<String, String> simplePro : simpleMap.entrySet()) {
						if (StringUtils.isNotBlank(model.getValue(simplePro.getKey()))) {
							errInfo.append("\"");
							errInfo.append(simplePro.getValue());
							errInfo.append("\"、");
						}
					}
				}
				// Example: selectedstep "1,3,5" leaves steps 2, 4, 6, 7, 8 and 9 to check; if
				// entry_step4 has rows, that step's label is appended in quotes followed by a
				// separator.
				String[] stepArray = selectedStep.split(",");
				for(int j=1;j<10;j++){
					String step = String.valueOf(j);
					if(!Arrays.asList(stepArray).contains(step)){
						DynamicObjectCollection stepEntrys = model.getEntryEntity("entry_step"+j);
						if(!CollectionUtils.isEmpty(stepEntrys)){
							errInfo.append("\"");
							errInfo.append(getStepMap().get(step));
							errInfo.append("\"、");
						}
					}
				}
				// The text differs from the prefix only when at least one label was added;
				// deleteCharAt drops the trailing separator after the last label before the
				// closing hint is appended.
				if(!StringUtils.equals(errInfoInit,errInfo.toString())){
					errInfo.deleteCharAt(errInfo.length()-1);
					errInfo.append("，");
					errInfo.append(ResManager.loadKDString("请清除这些步骤内容，或选择其他匹配的模板。","CapImportPlugin_16", SYSTEMTYPE));
					mainList.add(errInfo.toString());
				}
			}
			if(!mainList.isEmpty()){
				erMap.put(0,mainList);
			}
			DynamicObjectCollection entryEntity = model.getEntryEntity("badinfoentry");
			// One map is passed to every countBaseQty call for the rows of this record.
			Map<String,DynamicObject> unitCacheMap = new HashMap<>(16);
			if(!CollectionUtils.isEmpty(entryEntity)){
				for(int i=0;i<entryEntity.size();i++){
					DynamicObject  entry = entryEntity.get(i);
					List<String> warnList = new ArrayList<>(16);
					DynamicObject materialcfg = entry.getDynamicObject("materialid");
					if(Objects.nonNull(materialcfg)){
						DynamicObject material = materialcfg.getDynamicObject("masterid");
						DynamicObject baseunit = material.getDynamicObject("baseunit");
						DynamicObject unit = entry.getDynamicObject("unit");
						boolean canCovBaseQty = true;
						if(Objects.nonNull(unit)){
							QFilter qFilter = new QFilter("materialid", "=", material.getPkValue());
							// The allowed units are the material's rows in bd_multimeasureunit
							// plus its base unit; any other unit is rejected and blocks
							// conversion.
							DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
							List<Long> unitIds = dynamicObjects.stream().map(measureUnit -> measureUnit.getLong("measureunitid")).collect(Collectors.toList());
							unitIds.add(baseunit.getLong("id"));
							if(!unitIds.contains(unit.getLong("id"))){
								warnList.add(ResManager.loadKDString("物料无法选择该单位。", "CapImportPlugin_17", SYSTEMTYPE));
								canCovBaseQty = false;
							}
						}else {
							// With no unit, no conversion is done and no message is added.
							canCovBaseQty = false;
						}
						BigDecimal unqualiqty = entry.getBigDecimal("unqualiqty");
						// Only a negative quantity is flagged; zero passes and can still be
						// converted.
						if(unqualiqty.compareTo(BigDecimal.ZERO) < 0){
							warnList.add(ResManager.loadKDString("异常信息反馈数量应大于0。", "CapImportPlugin_18", SYSTEMTYPE));
							canCovBaseQty = false;
						}
						// The base quantity is written to baseunqualiqty only when the unit is
						// allowed and the quantity is not negative.
						if(canCovBaseQty){
							ImportUtil.countBaseQty(entry, material, unit, unqualiqty, "baseunqualiqty", unitCacheMap);
						}
					}
					if(!warnList.isEmpty()){
						// Errors merge by row index, so a problem on entry row 0 joins the header
						// list under key 0.
						List<String> list = erMap.get(i);
						if(Objects.isNull(list)){
							erMap.put(i,warnList);
						}else{
							list.addAll(warnList);
						}
					}
				}
			}
			// Each call scans one step entry and checks its own date field under that entry's own
			// message.
			checkDate(model, erMap, "entry_step1","fiinishtimefast",ResManager.loadKDString("快速反应完成时间超出范围。", "CapImportPlugin_19", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step3","time",ResManager.loadKDString("描述问题发生时间超出范围。", "CapImportPlugin_20", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step4","fiinishtimetmp",ResManager.loadKDString("临时对策完成时间超出范围。", "CapImportPlugin_21", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step5","fiinishtimeca",ResManager.loadKDString("原因分析完成时间超出范围。", "CapImportPlugin_22", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step6","fiinishtimecm",ResManager.loadKDString("纠正措施完成时间超出范围。", "CapImportPlugin_23", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step7","fiinishtimeec",ResManager.loadKDString("效果确认完成时间超出范围。", "CapImportPlugin_24", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step8","fiinishtimepm",ResManager.loadKDString("预防措施完成时间超出范围。", "CapImportPlugin_25", SYSTEMTYPE));
			checkDate(model, erMap, "entry_step9","fiinishtimepl",ResManager.loadKDString("问题关闭完成时间超出范围。", "CapImportPlugin_26", SYSTEMTYPE));
		}
		// Each key gets its own message list; setting cancel again for later keys changes nothing.
		for(Map.Entry<Integer, List<String>> err : erMap.entrySet()){
			e.setCancelMessages(0, err.getKey(), err.getValue());
			e.setCancel(true);
		}
	}

	/**
	 * For each row of the entry, a non-null date that fails dateCheck adds errInfo under that
	 * row's index, joining any list already there. Rows of different entries share index keys, so
	 * row 2 of several entries reports into one list. A null date is skipped.
	 */
	private void checkDate(IDataModel model, Map<Integer, List<String>> erMap,String entryKey,String dateKey,
							  String errInfo){
		DynamicObjectCollection entry = model.getEntryEntity(entryKey);
		for(int i=0;i<entry.size();i++){
			List<String> warnList = new ArrayList<>(1);
			Date date = entry.get(i).getDate(dateKey);
			if(date != null && !DataImportUtil.dateCheck(date)){
				warnList.add(errInfo);
			}
			if(!warnList.isEmpty()){
				List<String> list = erMap.get(i);
				if(Objects.isNull(list)){
					erMap.put(i,warnList);
				}else{
					list.addAll(warnList);
				}
			}
		}
	}
}
