/*
 * Restricts a department F7 picker to the administrative units the given business organizations
 * delegate to. Each non-null org id is expanded through OrgUnitServiceHelper.getAllToOrg, from the
 * org-unit view to the administrative view. The results are pooled and one id-in filter is
 * appended to the list the picker shows.
 */
package kd.qmc.qcbd.business.commonmodel.helper.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 界面控制 通用辅助类
 */
public class CommonViewControlHelper {

    /**
     * 部门F7过滤：仅可选组织委托的行政组织
     *
     * @param e      F7选择前事件
     * @param orgIds 业务组织id
     */
    public static void beforeRelationOrgF7(BeforeF7SelectEvent e, List<Long> orgIds) {
        List<Long> deptIds = new ArrayList<>(16);
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            List<Long> toOrgIds = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(),
                    OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), orgId, false);
            if (toOrgIds != null) {
                deptIds.addAll(toOrgIds);
            }
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // With no org ids, only null ids, or no delegated units, deptIds stays empty and the
        // appended filter is id in an empty list.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptIds));
    }
}
