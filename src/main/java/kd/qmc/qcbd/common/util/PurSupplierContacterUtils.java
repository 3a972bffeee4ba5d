/*
 * Fills the contact name and id on pushed bills from their header supplier. For each bill with a
 * supplier, the full bd_supplier record is loaded from cache and its entry_linkman rows are
 * scanned for the default contact. Bills without a supplier, supplier record, contact rows or
 * default contact are left as they were.
 */
package kd.qmc.qcbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商联系人 工具类
 */
public class PurSupplierContacterUtils {

    /**
     * 下推单据按表头供应商带出其默认联系人
     *
     * @param entities 下推生成的单据
     * @param nameKey  联系人名称字段标识
     * @param idKey    联系人id字段标识
     */
    public static void setSupplierContacter(ExtendedDataEntity[] entities, String nameKey, String idKey) {
        if (entities == null) {
            return;
        }
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject supplier = bill.getDynamicObject("supplier");
            if (supplier == null) {
                continue;
            }
            DynamicObject supplierInfo = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
                    "bd_supplier");
            if (supplierInfo == null) {
                continue;
            }
            DynamicObjectCollection linkmen = supplierInfo.getDynamicObjectCollection("entry_linkman");
            if (linkmen == null) {
                continue;
            }
            //取默认联系人
            for (DynamicObject linkman : linkmen) {
                if (linkman.getBoolean("isdefault_linkman")) {
                    bill.set(nameKey, linkman.getString("contactperson"));
                    bill.set(idKey, linkman.get("id"));
                    break;
                }
            }
        }
    }
}
