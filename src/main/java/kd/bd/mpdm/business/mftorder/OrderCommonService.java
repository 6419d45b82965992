/*
 * Batch operations on order entries keyed by entry id. Each public operation goes through
 * eachEntry: it loads every order holding the ids, runs one action per requested id (null when the
 * entry is missing), collects non-null results and saves all loaded orders once. checkOpen lets
 * only entries with bizstatus A be changed. info builds the shared success/message result map.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单通用服务
 */
public class OrderCommonService {

    static final String ENTRY = "treeentryentity";

    /** 已开工的分录关闭（记关闭记账日期），未开工的作废 */
    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity) {
        Date today = DateUtils.getShortDate(new Date());
        return eachEntry(orderEntity, orderEntryIdSet, (entryId, entry) -> {
            String message = checkOpen(entry);
            if (message == null) {
                // A begun entry, one with a begin book date, gets bizstatus B and today's close
                // date. An entry that has not begun gets C and its close date cleared.
                boolean begun = entry.get("beginbookdate") != null;
                entry.set("bizstatus", begun ? "B" : "C");
                entry.set("closebookdate", begun ? today : null);
            }
            Map<String, Object> info = info(message);
            // The result also reports the status after the change; a missing entry reports null.
            info.put("bizstatus", entry == null ? null : entry.getString("bizstatus"));
            return info;
        });
    }

    /** 字段 -> 新值 写到未结束的分录上 */
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
            String orderEntity) {
        return eachEntry(orderEntity, orderEntryIdAndChangeInfo.keySet(), (entryId, entry) -> {
            Map<String, Object> change = orderEntryIdAndChangeInfo.get(entryId);
            String message = checkOpen(entry);
            if (message == null) {
                // Every field is checked before any is set, so one unknown field leaves the entry
                // unchanged and is reported.
                for (String field : change.keySet()) {
                    if (entry.getDataEntityType().findProperty(field) == null) {
                        return info(String.format(ResManager.loadKDString("工单分录没有字段%s。", "OrderCommonService_2",
                                "mmc-mpdm-business"), field));
                    }
                }
                change.forEach(entry::set);
            }
            // Always non-null, so every requested entry gets a result, successful or not.
            return info(message);
        });
    }

    /** [数量, 基本数量] 累加到分录上，返回未能调整的 */
    public Map<Long, Map<Long, String>> updateOrderEntryQty(String orderEntity,
            Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap, Map<String, Object> argsMap) {
        return eachEntry(orderEntity, orderChangeQtyMap.keySet(), (entryId, entry) -> {
            Map<Long, String> failed = new HashMap<>(4);
            String open = checkOpen(entry);
            // Each change is [qty delta, base qty delta] applied cumulatively. Example: qty 10 and
            // base 20 with [-3, -6] give 7 and 14. A following [-8, -16] would give -1 and -2, so
            // it is rejected and the entry stays at 7 and 14.
            orderChangeQtyMap.get(entryId).forEach((key, qtys) -> {
                String message = open;
                if (message == null) {
                    BigDecimal qty = entry.getBigDecimal("qty").add(qtys.get(0));
                    BigDecimal baseQty = entry.getBigDecimal("baseqty").add(qtys.get(1));
                    if (qty.signum() >= 0 && baseQty.signum() >= 0) {
                        entry.set("qty", qty);
                        entry.set("baseqty", baseQty);
                        return;
                    }
                    message = ResManager.loadKDString("调整后数量小于 0。", "OrderCommonService_4", "mmc-mpdm-business");
                }
                failed.put(key, message);
            });
            // Returning null for an entry with no failures keeps it out of the result map.
            return failed.isEmpty() ? null : failed;
        });
    }

    /** 可拆分基本数量：基本数量 - 汇报基本数量 */
    public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        entryMap(loadOrders(orderEntity, orderEntryIds)).forEach((entryId, entry) -> {
            if (orderEntryIds.contains(entryId)) {
                result.put(entryId, separableBaseQty(entry));
            }
        });
        return result;
    }

    static BigDecimal separableBaseQty(DynamicObject entry) {
        // Floored at zero: base 100 with reported 30 gives 70; reported 120 gives 0.
        return entry.getBigDecimal("baseqty").subtract(entry.getBigDecimal("rptbaseqty")).max(BigDecimal.ZERO);
    }

    static DynamicObject[] loadOrders(String orderEntity, Set<Long> entryIds) {
        return BusinessDataServiceHelper.load(orderEntity, "id", new QFilter(ENTRY + ".id", QCP.in, entryIds).toArray());
    }

    /**
     * Holds every entry of the loaded orders, not only the requested ones, so callers filter by
     * id.
     */
    static Map<Long, DynamicObject> entryMap(DynamicObject[] orders) {
        Map<Long, DynamicObject> entries = new HashMap<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                entries.put(entry.getLong("id"), entry);
            }
        }
        return entries;
    }

    /** 逐个分录处理，收集非 null 的结果，保存工单 */
    private static <R> Map<Long, R> eachEntry(String orderEntity, Set<Long> entryIds,
            BiFunction<Long, DynamicObject, R> action) {
        Map<Long, R> result = new HashMap<>(16);
        DynamicObject[] orders = loadOrders(orderEntity, entryIds);
        Map<Long, DynamicObject> entries = entryMap(orders);
        for (Long entryId : entryIds) {
            R info = action.apply(entryId, entries.get(entryId));
            if (info != null) {
                result.put(entryId, info);
            }
        }
        // Saves all loaded orders even when no entry was changed.
        SaveServiceHelper.save(orders);
        return result;
    }

    private static String checkOpen(DynamicObject entry) {
        if (entry == null) {
            return ResManager.loadKDString("工单分录不存在。", "OrderCommonService_0", "mmc-mpdm-business");
        }
        // Only bizstatus A counts as open.
        if (!"A".equals(entry.getString("bizstatus"))) {
            return ResManager.loadKDString("工单分录已关闭或作废。", "OrderCommonService_1", "mmc-mpdm-business");
        }
        return null;
    }

    static Map<String, Object> info(String message) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("success", message == null);
        // Success carries an empty message rather than null.
        info.put("message", message == null ? "" : message);
        return info;
    }
}
