/*
 * Backs the repeat-problem toolbar action. showTips lets the button click go ahead only when
 * exactly one row is selected. Otherwise it shows a tip and cancels the click. showRepeatRpt
 * builds the show parameters for the qcqi_repeatproblemrpt report. It reads the org from the bill
 * and the other filter values from the row.
 */
package kd.qmc.qcqi.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.report.ReportShowParameter;

/**
 * 问题重复发生情况表 辅助类
 */
public class ProblemNoticeRptHelper {

    /**
     * 按选中行数给出提示：未选或多选时提示并取消
     *
     * @param evt       按钮点击前事件
     * @param view      视图
     * @param selectRow 选中行数
     */
    public static void showTips(BeforeItemClickEvent evt, IFormView view, int selectRow) {
        // A count of exactly one adds no tip and does not cancel, so the click continues. A
        // negative count also falls through both branches.
        if (selectRow == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ProblemNoticeRptHelper_0",
                    "qmc-qcqi-common"));
            evt.setCancel(true);
        } else if (selectRow > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一行数据。", "ProblemNoticeRptHelper_1",
                    "qmc-qcqi-common"));
            evt.setCancel(true);
        }
    }

    /**
     * 构造问题重复发生情况表的打开参数
     *
     * @param bill 问题通知单（或查询结果）
     * @param row  分录行（或查询结果）
     */
    public static ReportShowParameter showRepeatRpt(DynamicObject bill, DynamicObject row) {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("qcqi_repeatproblemrpt");
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("isInitQuery", "true");
        // Only the org is read from the bill. Every other value comes from the row, so the caller
        // must pass the header and the selected line separately.
        valueMap.put("org", bill.getLong("org.id"));
        valueMap.put("materialid", row.getLong("materialid.id"));
        valueMap.put("unquaproblem", row.getLong("unquaproblem.id"));
        //供应商、客户、车间有值时才传入
        long supplierId = row.getLong("supplierid.id");
        // A zero id means the reference is empty, so the key is left out of the map. For example,
        // a row with only a supplier set yields supplierid but no customerid, oprworkshop or
        // productionworkshop key.
        if (supplierId != 0L) {
            valueMap.put("supplierid", supplierId);
        }
        long customerId = row.getLong("customerid.id");
        if (customerId != 0L) {
            valueMap.put("customerid", customerId);
        }
        long oprWorkShopId = row.getLong("oprworkshop.id");
        if (oprWorkShopId != 0L) {
            valueMap.put("oprworkshop", oprWorkShopId);
        }
        long pdWorkShopId = row.getLong("productionworkshop.id");
        if (pdWorkShopId != 0L) {
            valueMap.put("productionworkshop", pdWorkShopId);
        }
        // The lot number is put in unconditionally, even when the row has none.
        valueMap.put("lotnumber", row.getString("lotnumber"));
        reportShowParameter.setCustomParams(valueMap);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return reportShowParameter;
    }
}
