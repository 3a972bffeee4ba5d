/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** 单据插件基类 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
