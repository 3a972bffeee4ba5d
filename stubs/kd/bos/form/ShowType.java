/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form;

/** 打开方式 */
public enum ShowType {
    MainNewTabPage
}
