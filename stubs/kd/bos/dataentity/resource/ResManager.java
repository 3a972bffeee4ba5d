/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.dataentity.resource;

/** 多语言资源：替身只返回中文原文 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
