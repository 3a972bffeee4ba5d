/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.utils;

/** 字符串工具 */
public class StringUtils {
    public static boolean isNotBlank(Object value) {
        return value != null && !value.toString().trim().isEmpty();
    }

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
