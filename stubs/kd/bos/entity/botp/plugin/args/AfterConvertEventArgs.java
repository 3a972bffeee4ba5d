/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

/** 转换完成后事件：生成的目标单 */
public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
