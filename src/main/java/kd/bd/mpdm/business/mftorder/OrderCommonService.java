package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单通用服务（按工单分录关闭/作废、变更、调整数量，计算可拆分数量）
 */
public class OrderCommonService {

    static final String ENTRY = "treeentryentity";

    private static final String BIZSTATUS = "bizstatus";

    /** 业务状态：A 未结束，B 关闭，C 作废 */
    private static final String OPEN = "A";

    /**
     * 按工单分录关闭或作废：已开工（有开工记账日期）的关闭并记当天的关闭记账日期，未开工的作废；非未结束的失败。
     *
     * @return 分录 id -> success、bizstatus、message
     */
    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (orderEntryIdSet == null || orderEntryIdSet.isEmpty()) {
            return result;
        }
        DynamicObject[] orders = loadOrders(orderEntity, orderEntryIdSet);
        Map<Long, DynamicObject> entries = entryMap(orders);
        Date today = DateUtils.getShortDate(new Date());
        for (Long entryId : orderEntryIdSet) {
            DynamicObject entry = entries.get(entryId);
            String message = checkOpen(entry);
            if (message == null && entry.get("beginbookdate") != null) {
                entry.set(BIZSTATUS, "B");
                entry.set("closebookdate", today);
            } else if (message == null) {
                entry.set(BIZSTATUS, "C");
            }
            Map<String, Object> info = info(message);
            info.put(BIZSTATUS, entry == null ? null : entry.getString(BIZSTATUS));
            result.put(entryId, info);
        }
        SaveServiceHelper.save(orders);
        return result;
    }

    /**
     * 按工单分录变更：每个分录的 字段 -> 新值 写到未结束的分录上。
     *
     * @return 分录 id -> success、message
     */
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo,
                                                                 String orderEntity) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (orderEntryIdAndChangeInfo == null || orderEntryIdAndChangeInfo.isEmpty()) {
            return result;
        }
        DynamicObject[] orders = loadOrders(orderEntity, orderEntryIdAndChangeInfo.keySet());
        Map<Long, DynamicObject> entries = entryMap(orders);
        for (Map.Entry<Long, Map<String, Object>> change : orderEntryIdAndChangeInfo.entrySet()) {
            DynamicObject entry = entries.get(change.getKey());
            String message = checkOpen(entry);
            for (String field : change.getValue().keySet()) {
                if (message == null && entry.getDataEntityType().findProperty(field) == null) {
                    message = String.format(ResManager.loadKDString("工单分录没有字段%s。", "OrderCommonService_2",
                            "mmc-mpdm-business"), field);
                }
            }
            if (message == null) {
                change.getValue().forEach(entry::set);
            }
            result.put(change.getKey(), info(message));
        }
        SaveServiceHelper.save(orders);
        return result;
    }

    /**
     * 调整工单分录数量：每个内层 [数量, 基本数量] 累加到分录上。
     *
     * @return 有未能调整的分录：分录 id -> (内层 key -> 原因)
     */
    public Map<Long, Map<Long, String>> updateOrderEntryQty(String orderEntity,
                                                            Map<Long, Map<Long, List<BigDecimal>>> orderChangeQtyMap,
                                                            Map<String, Object> argsMap) {
        Map<Long, Map<Long, String>> result = new HashMap<>(16);
        if (orderChangeQtyMap == null || orderChangeQtyMap.isEmpty()) {
            return result;
        }
        DynamicObject[] orders = loadOrders(orderEntity, orderChangeQtyMap.keySet());
        Map<Long, DynamicObject> entries = entryMap(orders);
        for (Map.Entry<Long, Map<Long, List<BigDecimal>>> change : orderChangeQtyMap.entrySet()) {
            DynamicObject entry = entries.get(change.getKey());
            Map<Long, String> failed = new HashMap<>(4);
            for (Map.Entry<Long, List<BigDecimal>> qtyChange : change.getValue().entrySet()) {
                String message = checkOpen(entry);
                List<BigDecimal> qtys = qtyChange.getValue();
                if (message == null && (qtys == null || qtys.size() < 2 || qtys.get(0) == null || qtys.get(1) == null)) {
                    message = ResManager.loadKDString("缺少数量或基本数量。", "OrderCommonService_3", "mmc-mpdm-business");
                }
                if (message == null) {
                    BigDecimal qty = entry.getBigDecimal("qty").add(qtys.get(0));
                    BigDecimal baseQty = entry.getBigDecimal("baseqty").add(qtys.get(1));
                    if (qty.signum() < 0 || baseQty.signum() < 0) {
                        message = ResManager.loadKDString("调整后数量小于 0。", "OrderCommonService_4", "mmc-mpdm-business");
                    } else {
                        entry.set("qty", qty);
                        entry.set("baseqty", baseQty);
                    }
                }
                if (message != null) {
                    failed.put(qtyChange.getKey(), message);
                }
            }
            if (!failed.isEmpty()) {
                result.put(change.getKey(), failed);
            }
        }
        SaveServiceHelper.save(orders);
        return result;
    }

    /**
     * 可拆分基本数量：基本数量 - 汇报基本数量，不小于 0
     */
    public Map<Long, BigDecimal> calSeparableBaseQty(String orderEntity, Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> result = new HashMap<>(16);
        if (orderEntryIds == null || orderEntryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(ENTRY + ".id", QCP.in, orderEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(orderEntity, ENTRY + ".id id, " + ENTRY + ".baseqty baseqty, "
                + ENTRY + ".rptbaseqty rptbaseqty", filter.toArray())) {
            result.put(row.getLong("id"), separableBaseQty(row));
        }
        return result;
    }

    static BigDecimal separableBaseQty(DynamicObject entry) {
        return entry.getBigDecimal("baseqty").subtract(entry.getBigDecimal("rptbaseqty")).max(BigDecimal.ZERO);
    }

    static DynamicObject[] loadOrders(String orderEntity, Collection<Long> entryIds) {
        return BusinessDataServiceHelper.load(orderEntity, "id", new QFilter(ENTRY + ".id", QCP.in, entryIds).toArray());
    }

    static Map<Long, DynamicObject> entryMap(DynamicObject[] orders) {
        Map<Long, DynamicObject> entries = new HashMap<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                entries.put(entry.getLong("id"), entry);
            }
        }
        return entries;
    }

    private static String checkOpen(DynamicObject entry) {
        if (entry == null) {
            return ResManager.loadKDString("工单分录不存在。", "OrderCommonService_0", "mmc-mpdm-business");
        }
        if (!OPEN.equals(entry.getString(BIZSTATUS))) {
            return ResManager.loadKDString("工单分录已关闭或作废。", "OrderCommonService_1", "mmc-mpdm-business");
        }
        return null;
    }

    private static Map<String, Object> info(String message) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("success", message == null);
        info.put("message", message == null ? "" : message);
        return info;
    }
}
