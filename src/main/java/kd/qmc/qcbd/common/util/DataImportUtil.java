/*
 * Checks whether a date falls in the fixed 1900–2100 window, computed in the default time zone; a
 * null date is rejected.
 */
package kd.qmc.qcbd.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 数据引入 工具类
 */
public class DataImportUtil {

    /**
     * 日期是否在 1900-01-01 00:00:00 至 2100-12-31 23:59:59 之间（含边界）
     *
     * @param date 日期
     */
    public static boolean dateCheck(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so min is exactly midnight and does
        // not pick up the current time's milliseconds.
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        Date min = calendar.getTime();
        calendar.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        // Milliseconds would otherwise stay 0 after clear(), excluding the last 999 ms of the
        // final second.
        calendar.set(Calendar.MILLISECOND, 999);
        Date max = calendar.getTime();
        return !date.before(min) && !date.after(max);
    }
}
