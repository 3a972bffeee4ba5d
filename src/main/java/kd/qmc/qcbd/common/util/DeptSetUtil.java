/*
 * Sets the department field when the business org changes. The field takes the current user's
 * department only if that department is among the administrative units the org delegates to, per
 * OrgUnitServiceHelper.getAllToOrg. A non-DynamicObject org, a missing user or department, or no
 * match clears the field.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 部门设置 工具类
 */
public class DeptSetUtil {

    /**
     * 业务组织变化时设置部门：当前用户的部门是组织委托的行政组织时带出，否则清空
     *
     * @param model   数据模型
     * @param org     业务组织（bos_org），可为空
     * @param deptKey 部门字段标识
     */
    public static void changeBizOrg(IDataModel model, Object org, String deptKey) {
        if (!(org instanceof DynamicObject)) {
            model.setValue(deptKey, null);
            return;
        }
        long orgId = ((DynamicObject) org).getLong("id");
        // Reads the user id from RequestContext, so the current user must be set before this runs.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(),
                "bos_user");
        DynamicObject dept = user != null ? user.getDynamicObject("dpt") : null;
        if (dept == null) {
            model.setValue(deptKey, null);
            return;
        }
        Long deptId = dept.getLong("id");
        List<Long> deptIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
        // deptId is boxed so contains compares it with equals against the Long ids returned.
        if (deptIds != null && deptIds.contains(deptId)) {
            model.setValue(deptKey, deptId);
        } else {
            model.setValue(deptKey, null);
        }
    }
}
