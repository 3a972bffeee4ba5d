/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** 报表显示参数 */
public class ReportShowParameter extends FormShowParameter {
}
