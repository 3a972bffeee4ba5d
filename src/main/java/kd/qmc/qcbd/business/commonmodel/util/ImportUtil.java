/*
 * Import helpers. One reports whether an org loaded from cache is sealed through isfreeze,
 * treating a missing org as not sealed. The other fills an entry's base quantity from a quantity
 * in any unit. It copies the quantity directly when the unit is the material's base unit.
 * Otherwise it scales by a numerator/denominator row from bd_multimeasureunit, memoized per
 * material and unit in a map the caller owns across rows.
 */
package kd.qmc.qcbd.business.commonmodel.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入 工具类
 */
public class ImportUtil {

    /**
     * 组织是否已封存
     *
     * @param orgId 组织id
     */
    public static boolean unitOrgIsFreeze(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org != null && org.getBoolean("isfreeze");
    }

    /**
     * 按物料的单位换算计算基本数量
     *
     * @param entry         分录行
     * @param material      物料（bd_material）
     * @param unit          计量单位
     * @param qty           数量
     * @param baseQtyKey    基本数量字段标识
     * @param unitCacheMap  换算关系缓存，key 为 物料id_单位id
     */
    public static void countBaseQty(DynamicObject entry, DynamicObject material, DynamicObject unit, BigDecimal qty,
                                    String baseQtyKey, Map<String, DynamicObject> unitCacheMap) {
        long materialId = material.getLong("id");
        long unitId = unit.getLong("id");
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        //计量单位即基本单位，数量不变
        if (baseUnit != null && baseUnit.getLong("id") == unitId) {
            entry.set(baseQtyKey, qty);
            return;
        }
        // Key like "101_7" for material 101 and unit 7.
        String cacheKey = materialId + "_" + unitId;
        DynamicObject multiUnit;
        // containsKey rather than a null check, because a missing conversion is cached as null and
        // must not be queried again for every row.
        if (unitCacheMap.containsKey(cacheKey)) {
            multiUnit = unitCacheMap.get(cacheKey);
        } else {
            QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", unitId));
            multiUnit = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                    new QFilter[]{filter});
            unitCacheMap.put(cacheKey, multiUnit);
        }
        //无换算关系时不计算基本数量
        if (multiUnit == null) {
            // Without a conversion, or with a null or zero ratio, the entry's base quantity keeps
            // whatever it held.
            return;
        }
        BigDecimal numerator = multiUnit.getBigDecimal("numerator");
        BigDecimal denominator = multiUnit.getBigDecimal("denominator");
        if (numerator == null || denominator == null || denominator.signum() == 0) {
            return;
        }
        // Example: qty 2, numerator 12, denominator 1 gives 24.0000000000; qty 1 with 1/3 gives
        // 0.3333333333, rounded half up at scale 10.
        entry.set(baseQtyKey, qty.multiply(numerator).divide(denominator, 10, RoundingMode.HALF_UP));
    }
}
