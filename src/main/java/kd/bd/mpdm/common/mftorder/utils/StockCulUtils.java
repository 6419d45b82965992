/*
 * Recomputes component-list usage quantities from work-order entry base quantities. It first reads
 * the base quantity of each entry, then loads the component lists tied to those entries. The lists
 * are looked up through the order entity's sibling "stock" entity. Each list row is recomputed
 * with the row's numerator and denominator, and every loaded list is saved back.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组件清单用量计算工具
 */
public class StockCulUtils {

    /** 用料数量 = 工单分录基本数量 × 分子 / 分母 */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderEntity) {
        Map<Long, BigDecimal> baseQtys = new HashMap<>(16);
        // Builds an entry id to base quantity map, so each component list needs no second query.
        for (DynamicObject row : QueryServiceHelper.query(orderEntity, "treeentryentity.id entryid, treeentryentity.baseqty baseqty",
                new QFilter("treeentryentity.id", QCP.in, orderEntryIdList).toArray())) {
            baseQtys.put(row.getLong("entryid"), row.getBigDecimal("baseqty"));
        }
        // The component-list entity is derived from the order entity, for example "pom_mftorder"
        // becomes "pom_mftstock".
        DynamicObject[] stocks = BusinessDataServiceHelper.load(ManuSysParameterUtil.getAnotherEntryKey("stock", orderEntity),
                "orderentryid, stockentry.qtynumerator, stockentry.qtydenominator, stockentry.useqty",
                new QFilter("orderentryid", QCP.in, orderEntryIdList).toArray());
        for (DynamicObject stock : stocks) {
            BigDecimal baseQty = baseQtys.get(stock.getLong("orderentryid"));
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                BigDecimal denominator = row.getBigDecimal("qtydenominator");
                // Rows with a zero denominator, or whose entry has no base quantity, keep their
                // old usage quantity.
                if (baseQty != null && denominator.signum() != 0) {
                    // Division is rounded half-up to 10 decimals. For example, base 100 × 3 / 2
                    // gives 150.0000000000, and 10 × 1 / 3 gives 3.3333333333.
                    row.set("useqty", baseQty.multiply(row.getBigDecimal("qtynumerator"))
                            .divide(denominator, 10, RoundingMode.HALF_UP));
                }
            }
        }
        // All loaded lists are saved, including those in which no row changed.
        SaveServiceHelper.save(stocks);
    }
}
