/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

/** 单据转换插件基类 */
public class AbstractConvertPlugIn {
    private DynamicObjectType srcMainType;
    private ConvertOpType opType;

    public void initialize(DynamicObjectType srcMainType, ConvertOpType opType) {
        this.srcMainType = srcMainType;
        this.opType = opType;
    }

    public DynamicObjectType getSrcMainType() {
        return srcMainType;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
