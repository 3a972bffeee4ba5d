package kd.qmc.qcbd.common.util;

import java.util.Arrays;

/**
 * 字符串 工具类
 */
public class StringQMCUtil {

    /**
     * 字符串是否为数组中的某一个值
     *
     * @param s      字符串
     * @param values 取值范围
     */
    public static boolean inside(String s, String[] values) {
        return values != null && Arrays.asList(values).contains(s);
    }
}
