package kd.qmc.qcbd.business.commonmodel.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataEvent;

/**
 * 批号控制 辅助类
 */
public class LotNumberHelper {

    /**
     * 按物料是否启用批号管理，设置分录行批号是否可编辑
     *
     * @param model    数据模型
     * @param view     视图
     * @param material 物料库存信息（bd_materialinventoryinfo）
     * @param row      分录行号
     * @param clear    不可编辑时是否清空批号
     */
    public static void lotnumberEnable(IDataModel model, IFormView view, DynamicObject material, int row,
                                       boolean clear) {
        boolean enable = material != null && material.getBoolean("enablelot");
        view.setEnable(enable, row, "lotnumber");
        if (!enable && clear) {
            model.setValue("lotnumber", "", row);
        }
    }

    /**
     * 分录绑定数据时，逐行设置批号是否可编辑（不清空批号）
     *
     * @param model       数据模型
     * @param view        视图
     * @param e           分录绑定数据事件
     * @param entryKey    分录标识
     * @param materialKey 物料字段标识
     */
    public static void lotnumberEntryGridBind(IDataModel model, IFormView view, EntryGridBindDataEvent e,
                                              String entryKey, String materialKey) {
        DynamicObjectCollection entrys = model.getEntryEntity(entryKey);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject material = entrys.get(i).getDynamicObject(materialKey);
            lotnumberEnable(model, view, material, i, false);
        }
    }
}
