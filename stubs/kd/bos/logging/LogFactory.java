/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.logging;

/** 日志工厂：写到标准错误 */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return error -> System.err.println(owner.getSimpleName() + ": " + error);
    }
}
