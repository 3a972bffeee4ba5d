/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.logging;

/** 日志 */
public interface Log {
    void error(Throwable error);
}
