/*
 * Scheduled job that loads every qcqi_correctandprevent record whose billstatus is not 'C' and
 * marks progress "1" once planclosetime is reached, otherwise "0". All loaded records are saved in
 * one call, including those without a close time, which keep their progress.
 */
package kd.qmc.qcqi.formplugin.task;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CAPUpdateProgressTask extends AbstractTask {

	private Log log = LogFactory.getLog(CAPUpdateProgressTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		try {
			Date now = new Date();
			DynamicObject[] objs = getData();
			for (DynamicObject obj : objs) {
				Date planClose = obj.getDate("planclosetime");
				if(Objects.nonNull(planClose)) {
					// A close time equal to the current instant counts as reached.
					if(planClose.compareTo(now) <= 0) {
						obj.set("progress", "1");
					} else {
						obj.set("progress", "0");
					}
				}
			}
			
			// One batch save, so any failure lands in the catch below.
			SaveServiceHelper.save(objs);
		} catch (Exception e) {
			log.error(e);
			String err = ResManager.loadKDString("历史数据修复失败，出错原因：", "CAPUpdateProgressTask_0", "qmc-qcqi-formplugin");
			// Falls back to toString when the exception carries no message.
			throw new KDException(e, new ErrorCode("CAPUpdateProgress", e.getMessage() != null ? err + e.getMessage() : err + e.toString()));
		}
	}
	
	private DynamicObject[] getData() {
		QFilter qFilter = new QFilter("billstatus", "!=", 'C');
		StringBuilder selectFields = new StringBuilder();
		String separator = ",";
		// Yields "planclosetime,progress", the only fields the loop reads or writes.
		selectFields.append("planclosetime").append(separator).append("progress");

		return BusinessDataServiceHelper.load("qcqi_correctandprevent",
				selectFields.toString(), new QFilter[] { qFilter });
	}
}
