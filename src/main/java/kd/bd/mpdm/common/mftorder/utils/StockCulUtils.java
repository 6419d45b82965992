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

    /**
     * 按工单分录重算其组件清单的用料数量：工单分录基本数量 × 分子 / 分母，并保存。
     */
    public static void batchCulUseQtyByOrderEntryId(List<Long> orderEntryIdList, String orderEntity) {
        if (orderEntryIdList == null || orderEntryIdList.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> baseQtys = new HashMap<>(orderEntryIdList.size());
        QFilter entryFilter = new QFilter("treeentryentity.id", QCP.in, orderEntryIdList);
        for (DynamicObject row : QueryServiceHelper.query(orderEntity,
                "treeentryentity.id entryid, treeentryentity.baseqty baseqty", entryFilter.toArray())) {
            baseQtys.put(row.getLong("entryid"), row.getBigDecimal("baseqty"));
        }
        String stockEntity = ManuSysParameterUtil.getAnotherEntryKey("stock", orderEntity);
        DynamicObject[] stocks = BusinessDataServiceHelper.load(stockEntity,
                "orderentryid, stockentry.qtynumerator, stockentry.qtydenominator, stockentry.useqty",
                new QFilter("orderentryid", QCP.in, orderEntryIdList).toArray());
        for (DynamicObject stock : stocks) {
            BigDecimal baseQty = baseQtys.get(stock.getLong("orderentryid"));
            if (baseQty == null) {
                continue;
            }
            for (DynamicObject row : stock.getDynamicObjectCollection("stockentry")) {
                BigDecimal denominator = row.getBigDecimal("qtydenominator");
                if (denominator.signum() == 0) {
                    continue;
                }
                row.set("useqty", baseQty.multiply(row.getBigDecimal("qtynumerator"))
                        .divide(denominator, 10, RoundingMode.HALF_UP));
            }
        }
        if (stocks.length > 0) {
            SaveServiceHelper.save(stocks);
        }
    }
}
