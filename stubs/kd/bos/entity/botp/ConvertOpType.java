/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.botp;

/** 转换操作类型：下推，或选单（拉单）前 */
public enum ConvertOpType {
    Push, BeforeDraw
}
