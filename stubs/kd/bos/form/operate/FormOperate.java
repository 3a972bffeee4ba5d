/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.form.operate;

/** 表单操作 */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
