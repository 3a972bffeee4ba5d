/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** 基础资料服务：替身中组织可用的即其创建的 */
public class BaseDataServiceHelper {
    /**
     * The entity argument is ignored, unlike the platform.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }
}
