package kd.qmc.qcqi.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 质量改进 通用工具类
 */
public class CommonUtil {

    /**
     * 赋初始值：不触发值更新事件，不视为业务变更
     *
     * @param model 数据模型
     * @param view  视图
     * @param key   字段标识
     * @param value 值
     */
    public static void initValue(IDataModel model, IFormView view, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    /**
     * 比较两个日期字符串（yyyy-MM-dd）
     *
     * @return a 晚于 b 为正数，相等为 0，早于为负数
     */
    public static int timeCompare(String a, String b) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(a).compareTo(format.parse(b));
        } catch (ParseException e) {
            //格式不符时按字符串比较
            return a.compareTo(b);
        }
    }
}
