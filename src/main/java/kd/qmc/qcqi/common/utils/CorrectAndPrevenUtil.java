/*
 * Helpers for corrective-and-preventive reports. One loads the template with the fixed default
 * number. The other derives the progress flag by comparing the planned close time against either
 * the actual close time or now.
 */
package kd.qmc.qcqi.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 纠正预防措施报告 工具类
 */
public class CorrectAndPrevenUtil {

    /**
     * 缺省模板编码（标准模板，包含全部九个步骤）
     */
    private static final String DEFAULT_TEMP_NUMBER = "JZYFCSMB-000002";

    /**
     * 获取缺省的纠正预防措施报告模板
     *
     * @return 模板，不存在时返回 null
     */
    public static DynamicObject getDefaultTemp() {
        QFilter filter = new QFilter("number", "=", DEFAULT_TEMP_NUMBER);
        DynamicObject[] temps = BusinessDataServiceHelper.load("qcbd_customtemplet", "id,number,name,selectedstep",
                new QFilter[]{filter});
        // If several templates share the number, the first loaded one is returned.
        return temps == null || temps.length == 0 ? null : temps[0];
    }

    /**
     * 计算进展："1" 超期，"0" 未超期
     *
     * @param billstatus  单据状态
     * @param planClose   计划关闭时间
     * @param infactClose 实际关闭时间
     */
    public static String computeProgress(String billstatus, Date planClose, Date infactClose) {
        if (planClose == null) {
            return "0";
        }
        //已审核且有实际关闭时间的，以实际关闭时间为参照，否则以当前时间为参照
        Date reference = "C".equals(billstatus) && infactClose != null ? infactClose : new Date();
        // after is strict, so a plan close equal to the reference counts as overdue. Example:
        // planned 10:00, closed 10:00 gives "1".
        return planClose.after(reference) ? "0" : "1";
    }
}
