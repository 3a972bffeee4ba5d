/* Stand-in for the Kingdee Cosmic platform (kd.bos), written for this project: not the real platform. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** 调度任务基类 */
public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
