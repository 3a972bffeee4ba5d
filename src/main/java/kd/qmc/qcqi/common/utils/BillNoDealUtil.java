/*
 * Makes bill numbers unique within one push. It groups the generated bills by billno in push order
 * and rewrites each group of two or more with numbered suffixes. Blank numbers are skipped, and
 * single occurrences keep their number.
 */
package kd.qmc.qcqi.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 单据编号处理工具类
 */
public class BillNoDealUtil {

    /**
     * 同一次下推生成的单据编号重复时，依次追加后缀 "-1"、"-2"…，保证编号唯一
     *
     * @param entities 下推生成的单据
     */
    public static void dealBillno(ExtendedDataEntity[] entities) {
        if (entities == null) {
            return;
        }
        //按单据编号分组，保持下推顺序
        Map<String, List<DynamicObject>> billnoMap = new LinkedHashMap<>(16);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            String billno = bill.getString("billno");
            if (StringUtils.isNotBlank(billno)) {
                // The LinkedHashMap and the per-key list both preserve push order, so suffixes
                // follow the order of the entities array.
                billnoMap.computeIfAbsent(billno, k -> new ArrayList<>(4)).add(bill);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> entry : billnoMap.entrySet()) {
            List<DynamicObject> bills = entry.getValue();
            // Example: three bills "CAP-1" and one "CAP-2" become "CAP-1-1", "CAP-1-2", "CAP-1-3",
            // while "CAP-2" stays as it is; the first duplicate is renamed too.
            if (bills.size() > 1) {
                for (int i = 0; i < bills.size(); i++) {
                    bills.get(i).set("billno", entry.getKey() + "-" + (i + 1));
                }
            }
        }
    }
}
