/*
 * Restricts a measurement-unit F7 to the units valid for the chosen material. The material is
 * taken from the inventory info's masterid. Every measureunitid in bd_multimeasureunit for that
 * material is gathered, plus its baseunit, and an id-in filter is appended to the picker's list.
 * If there is no inventory info or master material, it shows a tip and cancels the picker instead.
 */
package kd.qmc.qcbd.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 界面控制 工具类
 */
public class ControlUtil {

    /**
     * 计量单位F7过滤：仅可选物料的多计量单位和基本单位；未选物料时提示并取消
     *
     * @param e        F7选择前事件
     * @param view     视图
     * @param material 物料库存信息（bd_materialinventoryinfo）
     */
    public static void unitCheck(BeforeF7SelectEvent e, IFormView view, DynamicObject material) {
        // The argument is inventory info, so the material itself sits under masterid.
        DynamicObject mat = material != null ? material.getDynamicObject("masterid") : null;
        if (mat == null) {
            view.showTipNotification(ResManager.loadKDString("请选择物料信息。", "ControlUtil_0", "qmc-qcbd-common"));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("materialid", "=", mat.get("id"));
        DynamicObjectCollection multiUnits = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[]{qFilter});
        List<Long> unitIds = multiUnits.stream().map(o -> o.getLong("measureunitid")).collect(Collectors.toList());
        DynamicObject baseunit = mat.getDynamicObject("baseunit");
        if (baseunit != null) {
            // The base unit may already be among the multi-units; a duplicate is harmless inside
            // an in filter. For a bolt with a box conversion and a piece base unit, the list ends
            // up as [box, piece].
            unitIds.add(baseunit.getLong("id"));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
    }
}
