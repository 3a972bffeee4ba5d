/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.bill;

/** 表单状态 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
